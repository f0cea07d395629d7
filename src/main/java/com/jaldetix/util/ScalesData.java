package com.jaldetix.util;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;

/**
 * One scale of the Pro scale screens: its notes' sounds, the note pictures (index 0 the whole
 * scale, then one per note), the tutor pictures, and its playing state. The constructor's image
 * is not kept, since the screens show the note pictures. Play status is 0 playing, 1 paused,
 * 2 stopped; a new scale is stopped at note 0 and not expanded.
 */
public class ScalesData {
	private String cap;
	private String major;
	private int[] notes;
	private int[] noteImg;
	private int[] tutorImage;
	private int playStatus = 2;
	private int currentNote = 0;
	private boolean expand = false;
	private MediaPlayer mediaPlayer;

	public ScalesData(String cap, String major, Drawable image, int[] notes, int[] noteImg, int[] tutorImage) {
		this.cap = cap;
		this.major = major;
		// The arrays are kept as passed in and the getters return those same arrays, so a change
		// made through either side shows in both.
		this.notes = notes;
		this.noteImg = noteImg;
		this.tutorImage = tutorImage;
	}

	public String getCap() {
		return cap;
	}

	public String getMajor() {
		return major;
	}

	public int[] getNotes() {
		return notes;
	}

	public int[] getNoteImg() {
		return noteImg;
	}

	public int[] getTutorImage() {
		return tutorImage;
	}

	public int getPlayStatus() {
		return playStatus;
	}

	public void setPlayStatus(int playStatus) {
		this.playStatus = playStatus;
	}

	public int getCurrentNote() {
		return currentNote;
	}

	public void setCurrentNote(int currentNote) {
		this.currentNote = currentNote;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Setting a new player does not release the old one, so call releasePlayer first while one is
	 * held.
	 */
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	/** Stops the player while it is still sounding, releases it either way and drops it. */
	public void releasePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		// Dropping the reference makes a second call do nothing and makes getMediaPlayer return
		// null instead of a released player.
		mediaPlayer = null;
	}
}
