// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.minimessage.MiniMessage;

public interface CommandSender extends Audience {

    boolean hasPermission(String name);

    default void sendRichMessage(String message) {
        sendMessage(MiniMessage.miniMessage().deserialize(message));
    }
}
