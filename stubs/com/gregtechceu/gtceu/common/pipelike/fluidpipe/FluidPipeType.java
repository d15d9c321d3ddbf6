// Stand-in for GTCEu's FluidPipeType: the pipe type of fluid pipes, only what the stand-in content needs.
package com.gregtechceu.gtceu.common.pipelike.fluidpipe;

public enum FluidPipeType {
    NORMAL
}
