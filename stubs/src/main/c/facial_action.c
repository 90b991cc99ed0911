/*
 * Stand-in for the face SDK's native library libfacial_action.so. LivenessDetector loads it before
 * it starts a session; the session itself is the Java stand-in NativeSession (stubs/), so the
 * library only has to load. Nothing in it is called.
 */
int facial_action_stub_version(void) { return 1; }
