/*
 * Empty marker event; PreferenceFragment handles it by resetting ad consent and requesting it
 * again.
 */
package com.galrono.pixgram.event.preference;

public class EuContentEvent {
}
