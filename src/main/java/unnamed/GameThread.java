/*
 * Runs one pending load step off the UI thread. Index 11 first resets the game with loadingScreen
 * raised, then the game navigates to the index, which is cleared to -1.
 */
package unnamed;

public class GameThread extends Thread {
	private final DerSchuhDesManitu game;

	public GameThread(DerSchuhDesManitu game) {
		this.game = game;
	}

	public void run() {
		switch (DerSchuhDesManitu.getLoadIndex(this.game)) {
			case 11:
				this.game.loadingScreen = true;
				this.game.resetGame(this.game.retryFlag);
				this.game.loadingScreen = false;
				break;
		}
		this.game.pauseCounter = 1;
		DerSchuhDesManitu.setIntroPending(this.game, false);
		this.game.navigate(DerSchuhDesManitu.getLoadIndex(this.game));

		DerSchuhDesManitu.setLoadIndex(this.game, -1);
	}
}
