/*
 * Declares an empty package-private class with no fields or methods.
 */
package esse.emc2.mimo.data.dataitem;

class Embed {
}
