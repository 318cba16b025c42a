/*
 * Runs Capacitor's BridgeActivity unchanged, adding no behaviour of its own.
 */
package be.quabenor.arcolivraisons;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
