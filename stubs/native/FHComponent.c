/* Stand-in for the native library FHComponent, which FFmpegJni loads before FFmpeg-xs; it
 * exports nothing that the library calls. */
int fh_component_loaded = 1;
