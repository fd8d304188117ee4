// Stand-in for the PAX DAL's ASCII printer fonts (width x height in dots).
package com.pax.dal.entity;

public enum EFontTypeAscii {
    FONT_8_16
}
