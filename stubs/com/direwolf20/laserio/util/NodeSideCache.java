// Stand-in for LaserIO's NodeSideCache: only what this mod calls.
package com.direwolf20.laserio.util;

import com.direwolf20.laserio.common.containers.customhandler.LaserNodeItemHandler;

public class NodeSideCache {
    public final LaserNodeItemHandler itemHandler;

    public NodeSideCache(LaserNodeItemHandler itemHandler) {
        this.itemHandler = itemHandler;
    }
}
