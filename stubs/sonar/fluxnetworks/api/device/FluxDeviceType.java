// Stand-in for Flux Networks' FluxDeviceType: only what this mod calls.
package sonar.fluxnetworks.api.device;

public enum FluxDeviceType {
    PLUG,
    POINT,
    STORAGE,
    CONTROLLER;

    public boolean isController() {
        return this == CONTROLLER;
    }
}
