/*
 * Holds only a file-private ad threshold constant equal to 14.
 */
package fenritra.testmaker

private const val COUNT_TO_SHOW_ADS = 14
