// Stand-in for the PAX DAL's extended-code (wide character) printer fonts (width x height in dots).
package com.pax.dal.entity;

public enum EFontTypeExtCode {
    FONT_16_16
}
