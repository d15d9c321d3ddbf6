// Stand-in for FramedBlocks' ConfigView: only what this mod calls.
package xfacthd.framedblocks.api.util;

public final class ConfigView {
    private ConfigView() {
    }

    /** The server settings, held in memory; a run may change them. */
    public static final class Server {
        public static final Server INSTANCE = new Server();

        private boolean enableIntangibility = false;
        private boolean consumeCamoItem = true;

        private Server() {
        }

        public boolean enableIntangibility() {
            return enableIntangibility;
        }

        public boolean shouldConsumeCamoItem() {
            return consumeCamoItem;
        }

        public void setEnableIntangibility(boolean enable) {
            this.enableIntangibility = enable;
        }

        public void setConsumeCamoItem(boolean consume) {
            this.consumeCamoItem = consume;
        }
    }
}
