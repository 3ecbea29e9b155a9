package net.mivorio.dev628627.app944299;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's Application base class, which is not served by any registry here.
 * It registers for no push messages; it only gives MivorioApplication its base class.
 */
public class AirBopApplication extends Application {
}
