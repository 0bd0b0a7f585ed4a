/*
 * Ends the host activity as soon as the screen is set up.
 */
package com.elvalin.sdk;

public class FinishStep extends Screen {

    @Override
    public void setup() {
        activity.finish();
    }

}
