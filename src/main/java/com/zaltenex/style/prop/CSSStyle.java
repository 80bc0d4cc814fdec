/*
 * Derives a style's CSS property name, JavaScript name and value from a group name and a name.
 */
package com.zaltenex.style.prop;

import java.util.Locale;

public class CSSStyle {

  public final String jsName;
  public final String cssName;
  public final String value;

  public CSSStyle( String name, String value ) {
    this( name, name, value );
  }

  public CSSStyle( String groupName, String name, String value ) {
    String tmpName = name;

    int andIdx = name.indexOf( '&' );
    // "font-weight&bold" with value x gives cssName font-weight, jsName fontweight, value "bold
    // (x)".
    if( andIdx > 0 ) {
      groupName = name.substring( 0, andIdx );
      tmpName = groupName.replace( "-", "" );
      value = name.substring( andIdx + 1 ) + " (" + value + ")";
    } else {
      int dashIdx = groupName.indexOf( '-' );
      // Compares references, so the two-argument constructor keeps the name; otherwise
      // "border"+"color" gives border-color and "border-width"+"top" gives border-top-width.
      if( dashIdx < 0 && groupName != name ) {
        groupName = groupName + '-' + name;
      } else if ( groupName != name ) {
        // insert name after the first dash of the group name
        groupName = groupName.substring( 0, dashIdx + 1 ) + name + groupName.substring( dashIdx );
      }
    }
    this.cssName = groupName.toLowerCase( Locale.ENGLISH );
    this.jsName = tmpName;
    this.value = value;
  }
}
