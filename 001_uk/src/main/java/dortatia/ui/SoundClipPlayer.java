package dortatia.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Loads the whole clip into memory when constructed; play can be called repeatedly.
 */
public class SoundClipPlayer
{
	private static final String CLASS_NAME = "dortatia.ui.SoundClipPlayer";
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

	URL url;
	Clip clip;

	/**
	 * Loads the sound clip from the given class path resource.
	 * 
	 * @param path
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 * @throws LineUnavailableException
	 */
	public SoundClipPlayer(String path) throws UnsupportedAudioFileException, IOException, LineUnavailableException
	{
		// Resolved relative to this class's package unless the path starts with "/".
		url = getClass().getResource(path);

		if (url == null)
		{
			throw new FileNotFoundException("Could not locate \"" + path + "\" sound resource");
		}

		// From resource
		try (AudioInputStream sound = AudioSystem.getAudioInputStream(url))
		{
			// Get a sound clip resource.
			DataLine.Info info = new DataLine.Info(Clip.class, sound.getFormat());

			clip = (Clip) AudioSystem.getLine(info);

			// Open audio clip and load samples from the audio input stream.
			clip.open(sound);
		}
	}
  
	public void play()
	{
		if (clip == null)
		{
			LOGGER.severe("Cannot play sound clip \"" + url + "\" sound resource");
		}

		// Rewinds so every play starts from the beginning, even after an earlier play ran to the
		// end.
		clip.setFramePosition(0);
		clip.start();
	}

	/**
	 * Releases the audio line held since construction.
	 */
	public void close()
	{
		// Clean up
		clip.close();
	}
}
