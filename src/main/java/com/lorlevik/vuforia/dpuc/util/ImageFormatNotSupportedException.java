package com.lorlevik.vuforia.dpuc.util;

/**
 * Exception to be thrown when DPUC does not support the image format.
 */
public final class ImageFormatNotSupportedException extends Exception {}
