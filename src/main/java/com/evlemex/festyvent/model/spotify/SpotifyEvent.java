/*
 * Describes a playback command: one operation from the enum, plus a public playlist and track
 * number that the constructor leaves null and 0 for the caller to fill in.
 */
package com.evlemex.festyvent.model.spotify;

import com.evlemex.festyvent.model.custom_serializable_models.SinglePlayList;

public class SpotifyEvent {
        public enum SpotifyOperation {
            NEXT(0),
            PREV(1),
            REPEAT(2);
            private final int value;
            private SpotifyOperation(int value) {
                this.value = value;
            }
            public int getValue() {
                return value;
            }

        }
        public SpotifyOperation operation;
        public SinglePlayList playList;
        public int trackNumber;

        public SpotifyEvent(SpotifyOperation op){
            operation = op;
        }

    }
