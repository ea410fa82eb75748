// Stand-in for ChatKit (com.stfalcon:chatkit) MessageContentType: marks messages with extra content.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    /** A message that carries a picture; a null url means it has none. */
    interface Image extends IMessage {

        String getImageUrl();
    }
}
