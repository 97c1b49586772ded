/*
 * Holds a name and value pair with a highlight flag; the constructor sets only the name, so value
 * stays null.
 */
package com.zallalix.boatbeacon;

public class AnnotationDetailsEntry {
   public AnnotationDetailsEntry(String a_name) {
      this.name = a_name;
      highlight = false;
   }
   public String name;
   public String value;
   public boolean highlight;
}
