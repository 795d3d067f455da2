/*
 * Calls Autenticator's sign-in methods in a fixed order from a Robolectric activity and prints
 * every OnResponse it receives. The order includes AcquireToken before InitializeMsal and a silent
 * call before any sign-in.
 */
package com.sellazo.iarmfa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game engine's part: it calls Autenticator from its activity and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {
    @Test
    public void signIn() {
        // setup() takes the activity through create, start and resume before Autenticator receives
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Autenticator auth = new Autenticator(activity, "4b0db8c2-9f26-4417-8bde-3f0e3656f8e0",
                "https://login.microsoftonline.com/common", "msauth://com.sellazo.iarmfa/callback");

        call("AcquireToken before InitializeMsal", () -> auth.AcquireToken(print("AcquireToken")));
        call("InitializeMsal", () -> auth.InitializeMsal(print("InitializeMsal")));
        call("AcquireTokenSilent before sign-in", () -> auth.AcquireTokenSilent(print("AcquireTokenSilent")));
        call("AcquireToken", () -> auth.AcquireToken(print("AcquireToken")));
        call("AcquireTokenSilent", () -> auth.AcquireTokenSilent(print("AcquireTokenSilent")));
    }

    private static void call(String what, Runnable call) {
        System.out.println("> " + what);
        call.run();
        // Running the main looper after each call delivers responses posted there before the next
        // label is printed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static OnResponse print(String name) {
        // String concatenation prints a null field as null inside the quotes.
        return (ok, message, data, token) -> System.out.println("  " + name + ".OnResponse(" + ok
                + ", \"" + message + "\", \"" + data + "\", \"" + token + "\")");
    }
}
