package com.bs.utils;

import com.lotontech.speech.Converter;
import com.lotontech.speech.Talker;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays audio files on one background worker thread. The idle, paused, playing and exit flags are
 * static, so all instances share them; playAudioThread only ever creates one instance.
 */
public class UtilAudio implements Runnable {
    // the buffer size
    private static final int BUFFER_SIZE = 64000;
    // the function audio is finished?
    private static volatile boolean exitRequested = false;
    // the function audio is idle?
    private static volatile boolean idle = true;

    // Audio condition flags
    private static volatile boolean paused = false;
    private static volatile boolean playing = false;

    /**
     * Monitor the worker waits on in waitWhilePaused; startWorker, togglePause and notifySignal
     * call notifyAll on it to wake the worker.
     */
    private static Object lock = new Object();
    private String fileName = "test.mp3";

    private Thread worker = null;
    private static UtilAudio instance = null;
    private static Talker talker = null;

    private UtilAudio() {

    }

    /**
     * Asks the worker thread to exit and wakes it up.
     */
    private void notifySignal() {
	// The flag is set before notifying so the woken worker sees it and leaves the loop in run; the
	// sleep gives it time to do so.
	exitRequested = true;
	synchronized (lock) {
	    lock.notifyAll();
	}

	try {
	    Thread.sleep(500);
	} catch (Exception e) {
	}
    }

    /**
     * setFileName
     * 
     * @param fileName
     */
    private void setFileName(String fileName) {
	this.fileName = fileName;
    }

    /**
     * Opens a source data line for the given format.
     * 
     * @param baseFormat
     * @return the opened line, or null if it could not be opened
     */
    private SourceDataLine openLine(AudioFormat baseFormat) {
	SourceDataLine res = null;
	System.out.println("new DataLine.Info()...");
	DataLine.Info info = new DataLine.Info(SourceDataLine.class, baseFormat);
	try {
	    System.out.println("AudioSystem.getLine()...");
	    res = (SourceDataLine) AudioSystem.getLine(info);// 直接驱动
	    System.out.println("res.open()...");
	    res.open(baseFormat);
	    System.out.println("res.open()...ok");
	} catch (Exception e) {
	    res = null;
	}
	// Returns null if getLine or open throws, so playMusic can retry with a PCM format.
	return res;
    }

    /**
     * Blocks until the lock is notified.
     */
    private void waitWhilePaused() {
	try {
	    synchronized (lock) {
		// Waits with no condition and returns on any notify, so callers check idle and paused
		// again themselves.
		lock.wait();
	    }
	} catch (Exception e) {
	}
    }

    /**
     * queueFile
     * 
     * @param fileName
     */
    private void queueFile(String fileName) {

	this.setFileName(fileName);
	this.startWorker();
    }

    /**
     * Starts the worker thread if needed and wakes it up to play.
     */
    private void startWorker() {
	// Starts only while idle and not paused, so a file queued during a pause is not started.
	if (idle && !paused) {
	    if (worker == null) {

		worker = new Thread(this);

		worker.start();
		try {
		    // Gives the new thread time to reach its wait in run before the notifyAll below; a
		    // notify sent before it waits would not wake it.
		    Thread.sleep(500);
		} catch (Exception e) {
		}
	    }
	    synchronized (lock) {
		// idle is cleared inside the lock so the worker sees it when woken and plays the file.
		idle = false;
		lock.notifyAll();
	    }
	}
    }

    /**
     * playMusic
     * 
     * @param fileName
     */
    private void playMusic(String fileName) {
	byte[] audioData = new byte[BUFFER_SIZE];
	AudioInputStream ais = null;
	SourceDataLine res = null;
	AudioFormat baseFormat = null;
	System.out.println("playMusic()...");
	try {
	    System.out.println("AudioSystem.getAudioInputStream()...");
	    // 可以直接播放 wave , au , aif 等格式
	    ais = AudioSystem.getAudioInputStream(new File(fileName));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	if (ais != null) {
	    System.out.println("ais.getFormat()...");
	    baseFormat = ais.getFormat();
	    System.out.println("ais.getFormat()..." + baseFormat);
	    System.out.println("getLine()...");
	    res = openLine(baseFormat);
	    System.out.println("getLine()..." + res);
	    if (res == null) {
		// fall back to 16-bit signed PCM
		System.out.println("new AudioFormat()...");
		// Example: a 44100 Hz stereo source gives 16-bit little-endian PCM with 2 * 2 = 4-byte
		// frames at 44100 frames per second.
		baseFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
			baseFormat.getSampleRate(), 16, baseFormat.getChannels(), baseFormat.getChannels() * 2, baseFormat.getSampleRate(), false);
		System.out.println("AudioSystem.getAudioInputStream()...");
		ais = AudioSystem.getAudioInputStream(baseFormat, ais);
		System.out.println("getLine()...");
		res = openLine(baseFormat);
	    }
	    System.out.println("if()...end");
	}
	if (res == null) {
	    System.out.println("不能播放此文件");
	    if (ais != null)
		try {
		    ais.close();
		} catch (IOException e) {
		}
	    return;
	}
	playing = true;
	res.start();
	int nBytesRead = 0;

	// play line
	while (nBytesRead != -1 && !idle && !exitRequested) {

	    try {
		nBytesRead = ais.read(audioData, 0, audioData.length);
	    } catch (IOException e) {
		e.printStackTrace();
		nBytesRead = -1; // ends playback
	    }
	    if (nBytesRead >= 0) {
		res.write(audioData, 0, nBytesRead);
	    }

	    // Wait while the player is paused.
	    if (paused) {
		// Blocks after the current chunk has been written, until togglePause or notifySignal sends
		// a notify.
		waitWhilePaused();
	    }
	}
	// Drain and close the data line
	res.drain();
	res.stop();
	res.close();
	try {
	    ais.close();
	} catch (IOException e) {
	}

	// Cleared only after the line is closed, so waitUntilStopped returns after the line is
	// released.
	playing = false;
    }

    /**
     * Stops the current playback and waits until it has ended.
     */
    private void stopPlayback() {
	// While paused this returns at once and does not set idle.
	if (paused) {
	    return;
	}
	idle = true;
	this.waitUntilStopped();
    }

    /**
     * waitUntilStopped
     */
    private void waitUntilStopped() {
	// Polls every 500 ms with no time limit.
	while (playing) {
	    try {
		Thread.sleep(500);
	    } catch (Exception e) {
	    }
	}

    }

    /**
     * togglePause
     */
    private void togglePause() {
	// Pausing has no effect unless something has been queued for playback.
	if (idle) {
	    return;
	}
	synchronized (lock) {
	    paused = !paused;
	    lock.notifyAll();
	}
    }

    /**
     * main
     * 
     * @param args
     */
    public static void main(String args[]) throws Exception {
	// test UtilAudio.playAudioThread(String)
	String fileName = "music\\eagle2.wav";
	UtilAudio.playAudioThread(fileName);

	// test UtilAudio.playAudioFile(String, int)
	UtilAudio.playAudioFile("music\\ringin.wav", 300);

	// test UtilAudio.sayPhoneWord(String)
	String phoneWord = "h|e|l|oo";
	UtilAudio.sayPhoneWord(phoneWord);
	System.out.println("sayPhoneWord(Hello)...ok");
	// test com.lotontech.speech.Converter.main(String[])
	String[] converterArgs = new String[] { "Package lost" };
	Converter.main(converterArgs);

	System.exit(0);
    }

    /**
     * playAudioFile
     * 
     * @param fileName
     * @param delMillis
     */
    public static void playAudioFile(String fileName, int delMillis) throws Exception {
	File file = new File(fileName);
	AudioInputStream ais = AudioSystem.getAudioInputStream(file);
	try {
	    AudioFormat baseFormat = ais.getFormat();
	    DataLine.Info info = new DataLine.Info(SourceDataLine.class, baseFormat);
	    SourceDataLine res = (SourceDataLine) AudioSystem.getLine(info);// 直接驱动
	    if (res == null) {
		throw new Exception("不能播放此文件");
	    } else {

		byte[] audioData = new byte[1024];

		int nBytesRead = 0;
		// Deadline check: with delMillis 300, reading stops about 300 ms after this point. It is
		// tested only after each 1024-byte chunk is written, so playback can run one chunk past
		// it.
		long deadline = System.currentTimeMillis() + delMillis;
		res.open(baseFormat);
		try {
		    // Start playback
		    res.start();
		    // play line
		    while (nBytesRead != -1) {
			nBytesRead = ais.read(audioData, 0, audioData.length);
			if (nBytesRead >= 0) {
			    res.write(audioData, 0, nBytesRead);// 播放数据
			}
			if (System.currentTimeMillis() > deadline)
			    break;
		    }
		    // Drain and close the data line
		    res.drain();
		    res.stop();
		} finally {
		    res.close();
		}
	    }
	} finally {
	    ais.close();
	}
    }

    public static void playAudioThread(String fileName) throws Exception {
	if (instance == null) {
	    System.out.println("###调试状态");
	    instance = new UtilAudio();
	}
	// Stops any current playback, queues the file, lets it play for about 300 ms, then stops it
	// again.
	instance.stopPlayback();
	instance.queueFile(fileName);
	Thread.sleep(300);
	instance.stopPlayback();
    }

    /**
     * run
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
	// Each pass waits for a notify and plays only if idle has been cleared; the loop ends only
	// once exitRequested is set.
	while (!exitRequested) {
	    waitWhilePaused();
	    if (!idle) {
		this.playMusic(fileName);
	    }
	}
    }

    public static void sayPhoneWord(String word) throws Exception {
	// The Talker is created on the first call and reused afterwards.
	if (talker == null) {
	    talker = new Talker();
	}
	talker.sayPhoneWord(word);
    }

}
