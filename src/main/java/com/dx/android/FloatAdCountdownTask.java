package com.dx.android;

final class FloatAdCountdownTask implements Runnable {
	private FloatAdShowTask task;

    FloatAdCountdownTask(FloatAdShowTask paramFloatAdShowTask) {
		this.task = paramFloatAdShowTask;
	}

    public final void run() {
		try {
            // Example: with countdownSeconds 5 the label shows 5, 4, 3, 2, 1, and removal is
            // posted about five seconds after the start.
            while (this.task.floatView.elapsedSeconds < this.task.floatView.countdownSeconds) {
				this.task.floatView.handler.post(this.task.floatView.countdownUpdateTask);
				Thread.sleep(1000L);
				this.task.floatView.elapsedSeconds = (1 + this.task.floatView.elapsedSeconds);
			}
			this.task.floatView.handler.post(this.task.floatView.removeTask);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
