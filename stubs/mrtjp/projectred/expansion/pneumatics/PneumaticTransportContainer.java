// Stand-in for ProjectRed's PneumaticTransportContainer: a part that carries items through pneumatic tubes.
package mrtjp.projectred.expansion.pneumatics;

public interface PneumaticTransportContainer {
    PneumaticTransport getPneumaticTransport();
}
