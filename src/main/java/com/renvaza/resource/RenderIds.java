/*
 * Integer identifier constants for surface render views, grouped in the nested SurfaceRenderIds
 * class. The values are fixed at compile time and are only read.
 */
package com.renvaza.resource;

public final class RenderIds {

    public static final class SurfaceRenderIds {
        public final static int group_forward_surface_render = 0x7F0800B1;
        public final static int group_local_surface_render = 0x7F0800B2;
        public final static int group_mixed_surface_render = 0x7F0800B3;
        public final static int group_screen_surface_render = 0x7F0800B4;
        public final static int local_surface_render = 0x7F080147;
        public final static int remote_surface_render = 0x7F080189;
    }

}
