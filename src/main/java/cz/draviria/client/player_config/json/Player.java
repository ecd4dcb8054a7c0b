/*
 * Groups the player settings in the inner Settings class, which is filled once through its
 * seven-argument constructor. Player itself has no fields or methods. Settings stores its values
 * in public mutable fields, so any holder of an instance can change them after construction.
 */
package cz.draviria.client.player_config.json;

public class Player {

	// --------------------- Settings --------------------------------------
	final public class Settings {
		public int timeout;
		public String stretching;
		public int volume;
		public int logLevel;
		public int transition;
		public int mute;
		public String message;

		/**
		 * Inner class, built as player.new Settings(...). Unlike AppSettings, timeout and
		 * transition are ints here.
		 */
		public Settings (int timeout, String stretching, int volume, int logLevel, int transition, int mute, String message){
			this.timeout = timeout;
			this.stretching = stretching;
			this.volume = volume;
			this.logLevel = logLevel;
			this.transition = transition;
			this.mute = mute;
			this.message = message;
		}
	}
	// ---------------------------------------------------------------------

}
