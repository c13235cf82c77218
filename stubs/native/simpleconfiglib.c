/* Stand-in for the vendor's native library "simpleconfiglib": empty, so that
 * System.loadLibrary succeeds; the work is done by the plain-Java SCJNI stand-in. */
