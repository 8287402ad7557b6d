/*
 * Plain holder for a paragraph's text and image strings.
 */
package com.solrezo.qrscanner.business;

public class Paragraph {
    public String text;
    public String image;
}
