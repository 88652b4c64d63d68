/*
 * Relays ad events to one AdListener by posting each call to a Handler, so the listener runs on
 * that handler's thread and not on the caller's. Each event method wraps a null-checked listener
 * call in a Runnable. Errors thrown while logging or posting go to Logger.ignoreError and do not
 * reach the caller. dispatchError maps a numeric reason and a message onto one of these events.
 * Log and tag texts are built at run time by decode from the byte table at the end of the class.
 */
package com.elralor.ads;

import android.os.Handler;

final class AdListenerForwarder implements AdListener {
    private final Handler handler;
    /**
     * May be null; every posted Runnable checks it when it runs, so a missing listener turns each
     * event into a no-op.
     */
    private final AdListener listener;

    public AdListenerForwarder(Handler handler) {
        this.handler = handler;
        // The listener is read from AdConfig only here, so a later change to AdConfig's listener
        // does not reach this forwarder.
        this.listener = AdConfig.getAdListener();
    }

    public AdListenerForwarder(Handler handler, AdListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onAdCached(final AdConfig.AdType adType) {
        // Only exceptions thrown on the calling thread, by logging or by post, are caught here; an
        // exception thrown by the listener inside run happens later on the handler's thread,
        // outside this block.
        try {
            // Logged on the calling thread before posting, so the entry appears even when no
            // listener is set.
            Logger.logInfo(decode(77, stringTable[78], stringTable[69]) + adType);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdCached(adType);
                    }
                }
            });
        } catch (Exception e) {
            // The tag is rebuilt by decode on each failure; decode interns it, so repeated
            // failures share one String instance.
            Logger.ignoreError(decode(60, stringTable[13], stringTable[19] - 1), e);
        }
    }

    @Override
    public final void onIntegrationError(final String errorMessage) {
        try {
            // Only the two error events log their message, at error level, before posting;
            // noAdListener and the lifecycle events below log nothing.
            Logger.logError(errorMessage);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onIntegrationError(errorMessage);
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(97, stringTable[44], stringTable[19] - 1), e);
        }
    }

    @Override
    public final void onAdError(final String errorMessage) {
        try {
            Logger.logError(errorMessage);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdError(errorMessage);
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(stringTable[82] - 1, stringTable[69], stringTable[69] | '.'), e);
        }
    }

    @Override
    public final void noAdListener() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.noAdListener();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(-stringTable[175], stringTable[4], stringTable[5]), e);
        }
    }

    @Override
    public final void onAdShowing() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdShowing();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(87, stringTable[78], stringTable[78] | ','), e);
        }
    }

    @Override
    public final void onAdClosed() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(132, stringTable[13], stringTable[19] - 1), e);
        }
    }

    @Override
    public final void onAdLoadingListener() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdLoadingListener();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(-stringTable[162], stringTable[176], stringTable[176] | '$'), e);
        }
    }

    @Override
    public final void onAdLoadedListener() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdLoadedListener();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(stringTable[110] + 1, stringTable[44], stringTable[19] - 1), e);
        }
    }

    @Override
    public final void onCloseListener() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onCloseListener();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(stringTable[69], -stringTable[97], -stringTable[97] | '('), e);
        }
    }

    @Override
    public final void onAdExpandedListner() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdExpandedListner();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(167, stringTable[176], stringTable[176] | '$'), e);
        }
    }

    @Override
    public final void onAdClickedListener() {
        try {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onAdClickedListener();
                    }
                }
            });
        } catch (Exception e) {
            Logger.ignoreError(decode(114, stringTable[176], stringTable[176] | '$'), e);
        }
    }

    /**
     * Turns an error code into one listener event. A null or empty message ends the call with no
     * event, even for codes whose event ignores the message. 100 goes to onIntegrationError, 120
     * and 130 go to onAdError, and 204, 150, 140 or any other code go to noAdListener. Example:
     * dispatchError(130, "timeout") logs "timeout" and posts onAdError, while dispatchError(130,
     * "") does nothing.
     */
    protected final void dispatchError(int reason, String message) {
        try {
            if (message == null || message.equals("")) { return; }
            switch (reason) {
                case 204:
                    noAdListener(); break;
                case 100:
                    onIntegrationError(message); break;
                case 120:
                    onAdError(message); break;
                case 150:
                    noAdListener(); break;
                case 140:
                    noAdListener(); break;
                case 130:
                    onAdError(message); break;
                // Any unlisted code, including zero or a negative one, still produces noAdListener
                // when the message is non-empty.
                default:
                    noAdListener(); break;
            }
        } catch (Exception e) {
            Logger.ignoreError(decode(141, stringTable[94] - 1, stringTable[166]), e);
        }
    }

    // Builds a string from a start value plus running deltas taken from the table.
    private static String decode(int offset, int lengthBase, int valueBase) {
        byte[] table = stringTable;
        // Reading starts four entries past offset; the first output byte uses no table entry, so a
        // string of length n reads n-1 bytes from here on.
        int index = offset + 4;
        int value = valueBase + 65;
        // Length is lengthBase + 9; a negative result throws NegativeArraySizeException, and zero
        // throws at the first write to out[0].
        int length = lengthBase + 9;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        int next;
        if (table == null) {
            pos = 0;
            next = index;
            next++;
            value = -index + value + 2;
        } else {
            pos = 0;
            next = index;
        }
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                // With hibyte 0 this String constructor maps each byte to a char from 0 to 255
                // without any charset.
                return new String(out, 0).intern();
            }
            pos++;
            byte delta = table[next];
            next++;
            // Each next value is the previous one plus 2 minus the table byte, so a delta of 2
            // repeats the previous character.
            value = -delta + value + 2;
        }
    }

    /**
     * Read only by decode, which uses entries both as the delta stream and, through callers'
     * arguments, as offsets and lengths, so editing one entry can change several strings.
     */
    private static final byte stringTable[] = {
        83, 38, -105, -115, 3, 45, -39, -1, -2, 16, 
        27, -27, -8, 1, 17, -7, 11, -11, 3, 47, 
        -33, 26, -33, 16, -1, 1, 3, 26, -27, -8, 
        1, 17, -7, 11, -11, 3, 47, -33, 26, -33, 
        16, -1, -3, -3, 9, 29, -27, -8, 1, 17, 
        -7, 11, -11, 1, 48, -33, 26, -27, -8, 1, 
        17, -7, 11, -11, 3, 47, -33, 35, -28, 0, 
        -3, 5, 3, 3, 47, -33, 33, -43, 2, 5, 
        -1, -33, 70, -33, -28, 0, -3, 5, 3, 44, 
        28, 3, 47, -33, 19, -19, -5, -6, 16, -3, 
        9, 3, 39, -35, -4, 17, 0, -9, 19, -17, 
        13, -4, 3, 43, -43, 2, 5, -1, 3, 47, 
        -33, 35, -39, 5, 8, -6, 8, 3, 26, -27, 
        -8, 1, 17, -7, 11, -11, 3, 47, -33, 35, 
        -39, -1, -2, 16, 3, -43, 2, 5, -1, 84, 
        -71, -3, 80, -84, 23, -9, 5, 7, 5, -17, 
        17, 20, -31, 21, -17, 1, 4, 50, -42, 13, 
        1, 3, 47, -33, 33, -49, 10, 17, -11, 12, 
        1, 3, 26, -27, -8, 1, 8, 11, -11,};
}
