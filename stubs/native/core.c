/*
 * Stand-in for the scanner software's native core (libc, libiconv, libstlport_shared, libxml,
 * libuef_base, libbusiness and libadapter), which can't be had here. The build compiles this one
 * file into each of those seven libraries so that InitLibs can load them; libadapter's part is
 * the two natives of Groups.
 */

/* Groups.initSoftwareEnv2: the software environment is always ready. */
unsigned char Java_mr_ultrasound_medsightpad_main_Groups_initSoftwareEnv2(void *env, void *self)
{
    return 1;
}

/* Groups.releaseInstances2: there is nothing to release. */
void Java_mr_ultrasound_medsightpad_main_Groups_releaseInstances2(void *env, void *self)
{
}
