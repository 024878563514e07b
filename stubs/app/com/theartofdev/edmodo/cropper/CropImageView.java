/*
 * Stand-in for the image cropper library: only the guideline setting that callers name.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON
    }
}
