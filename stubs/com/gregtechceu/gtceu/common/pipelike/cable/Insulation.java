// Stand-in for GTCEu's Insulation: the pipe type of cables, only what the stand-in content needs.
package com.gregtechceu.gtceu.common.pipelike.cable;

public enum Insulation {
    CABLE_SINGLE
}
