/*
 * Registers the mod's network payloads under one protocol version string, pairing each payload
 * type with its stream codec and handler. playToServer entries accept client requests, and
 * playToClient entries carry the server's answers.
 */
package lu.zendarix.matter_manipulator.common.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MMNetwork {

    // Network protocol version; client and server must match.
    private static final String PROTOCOL = "6";

    /**
     * Holds only static registration code and is never instantiated.
     */
    private MMNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this version; a change to any of their codecs,
        // such as a field order, changes the wire format it stands for.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        // Client -> Server
        registrar.playToServer(ConfigActionPacket.TYPE, ConfigActionPacket.STREAM_CODEC, ConfigActionPacket::handle);
        registrar.playToServer(PickBlockPacket.TYPE, PickBlockPacket.STREAM_CODEC, PickBlockPacket::handle);
        // Tool state sync and materials panel status
        registrar.playToClient(ToolStateSyncPacket.TYPE, ToolStateSyncPacket.STREAM_CODEC, ToolStateSyncPacket::handle);
        // Request and answer pair: the panel request goes to the server and GuiStatusPacket comes
        // back.
        registrar.playToServer(GuiStatusRequestPacket.TYPE, GuiStatusRequestPacket.STREAM_CODEC, GuiStatusRequestPacket::handle);
        registrar.playToClient(GuiStatusPacket.TYPE, GuiStatusPacket.STREAM_CODEC, GuiStatusPacket::handle);
        // Free-floating placement and selection edits
        registrar.playToServer(PasteAnchorPacket.TYPE, PasteAnchorPacket.STREAM_CODEC, PasteAnchorPacket::handle);
        registrar.playToServer(NudgeAnchorPacket.TYPE, NudgeAnchorPacket.STREAM_CODEC, NudgeAnchorPacket::handle);
        // Selection edits go to the server; the resulting tool state returns through
        // ToolStateSyncPacket, registered above.
        registrar.playToServer(EditSelectionPacket.TYPE, EditSelectionPacket.STREAM_CODEC, EditSelectionPacket::handle);
        // Blueprint save and download
        registrar.playToServer(SaveBlueprintPacket.TYPE, SaveBlueprintPacket.STREAM_CODEC, SaveBlueprintPacket::handle);
        registrar.playToClient(BlueprintDownloadPacket.TYPE, BlueprintDownloadPacket.STREAM_CODEC, BlueprintDownloadPacket::handle);
        // Blueprint upload and request
        registrar.playToServer(BlueprintUploadPacket.TYPE, BlueprintUploadPacket.STREAM_CODEC, BlueprintUploadPacket::handle);
        // Unlike the upload above it, the blueprint request is sent from the server to the client.
        registrar.playToClient(BlueprintRequestPacket.TYPE, BlueprintRequestPacket.STREAM_CODEC, BlueprintRequestPacket::handle);
    }
}
