/*
 * Plays timed unzip progress for GameLoader.progress seconds, then resets that value to zero and
 * starts the game.
 */
package org.egret.android.gameloader;

class FakeProgressRunnable implements Runnable {
        final GameLoader loader;

        FakeProgressRunnable(GameLoader loader) {
            this.loader = loader;
        }

        @Override
        public void run() {
            // progress counts seconds, so 1.5 gives 1500 ms, reported as 0, 200 and so on up to
            // 1400 of 1500, one step per 200 ms sleep.
            final int time = (int)(GameLoader.progress * 1000);
            try {
                for (int i = 0; i < time; i += 200) {
                    loader.notifyUnzipProgress(Math.min(time, i), time);
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Reset before onGameStart because SplashController.onGameStart ignores the call
                // while progress is above 0.001.
                GameLoader.progress = 0.0f;
                loader.listener.onGameStart();
            }
        }
    }
