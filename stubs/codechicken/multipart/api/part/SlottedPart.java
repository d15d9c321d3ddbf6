// Stand-in for CB Multipart's SlottedPart: a part that fills slots of its tile (see PartMap).
package codechicken.multipart.api.part;

public interface SlottedPart extends MultiPart {
    int getSlotMask();
}
