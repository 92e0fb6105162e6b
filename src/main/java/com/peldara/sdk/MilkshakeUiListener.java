/*
 * Lets MilkShake show the new-message state or hide the button.
 */
package com.peldara.sdk;

public interface MilkshakeUiListener {
    void onNewMessage();

    void hide();
}
