/*
 * Turns FFT spectrum data into RGB colors for a music visualizer and spreads those colors over
 * flat RGBA vertex-color arrays. A render method first fills rms with band magnitudes: five bands
 * for the equalizer path and one for the nebula path. calculateBassMidTrebleColors or
 * calculateOneColors then maps each band through the selected scheme into the shared red, green
 * and blue fields and copies the result into deepBass, lightBass, mid, lightTreble or allSounds.
 * Pattern methods such as moreInfra, transcendent or mentalColors paint those triples across a
 * grid of cells. Loud bands seen by renderBaseMidTreble raise the changeColors or changeTunnels
 * flags, and the next color or pattern call consumes the flag to draw a new random choice that
 * differs from the last one. The color step reads whatever rms and amplitude the latest render
 * call left, so a render call has to come first each frame.
 */
package lanrito.hypnosis.crystaltunnel.musicvisualization;

import java.util.Random;

import lanrito.hypnosis.crystaltunnel.animation.SettingsHandlerAFX;
import lanrito.hypnosis.crystaltunnel.utilities.RandomLibrary;

/**
 * Holds mutable per-frame state. red, green and blue form one scratch triple that every scheme
 * method reuses, so schemes that read the previous red (lots2, yellowToRed and similar) depend on
 * the order in which bands are processed.
 */
public class ColorVisualizerMorphs {


	/**
	 * Largest of the five band magnitudes from the latest renderBaseMidTreble call. Only red(),
	 * green() and amplitude() read it, and no other render method updates it.
	 */
	private float amplitude;
	/**
	 * Per-band scale factors. The array is allocated once, on the first initnormalizers call, and
	 * rewritten in place afterwards, so an array obtained from getNormalizers stays current.
	 */
	private float[] normalizers;
	/**
	 * Pattern index used by mentalColors. It survives between calls, so in random mode with no
	 * pending change the previous pattern is drawn again. It starts at 0.
	 */
	private int colorschemeMental;
	/**
	 * Number of spectrum bands. It sizes rms and normalizers and bounds the band loop in
	 * calculateBassMidTrebleColors.
	 */
	private final int equalizerSteps = 5;
	/**
	 * Magnitude a single band must exceed in checkForChange before a color or tunnel change is
	 * requested.
	 */
	private final int changeLimit;
	/**
	 * Working color written by every scheme method and read back by calculateBassMidTrebleColors
	 * and adjust1. Some schemes also read the previous red before overwriting it.
	 */
	private float green;
	private float red;
	private float blue;
	/**
	 * Band magnitudes filled by the render methods. The equalizer path uses all five entries;
	 * renderOne and renderOneMic fill only entry 0.
	 */
	private final float[] rms;
	/**
	 * Output triples (red, green, blue) for bands 1 to 4 and for the single nebula color. Callers
	 * read these arrays directly, and the same instances are overwritten every frame.
	 */
	public final float[] deepBass, lightBass, mid, lightTreble, allSounds;
	/**
	 * Base scale for all normalizers. initnormalizers replaces this initial value with micsens
	 * times tunnelConstant when a microphone is used, or with 0.016 otherwise.
	 */
	private float normalizationConstant = 0.013f;
	private final Random rand;
	private int colorScheme;
	/**
	 * Frames since the last change request. Only renderBaseMidTreble increments it, and
	 * checkForChange resets it only in combined colors-and-tunnels mode.
	 */
	private int rcounter=0;
	/**
	 * Pending-change flag consumed by moreInfra; because it starts true, the first call picks a
	 * tunnel pattern. numberOfColors selects the chooser range and color table used by the
	 * changing-music-colors path.
	 */
	private boolean changeTunnels = true;	private final int numberOfColors;
	/**
	 * Pending-change flag consumed by changingMusicColors, slowlyRandoms and random-mode
	 * mentalColors. Because it starts true, a choice is made on first use.
	 */
	private boolean changeColors = true;
	/**
	 * Current random color choice, shared by changingMusicColors, slowlyRandoms and randomMental,
	 * so whichever of them runs first after a change request also sets it for the others.
	 */
	private int colorChooser=3;
	/**
	 * Previous choice, passed to the chooser methods so that a new draw never repeats it
	 * immediately.
	 */
	private int oldcolorChooser;
	/**
	 * Tunnel pattern index for moreInfra, with its predecessor on the next line, kept so that
	 * consecutive tunnel choices differ.
	 */
	private int tunnelChooser =3;
	private int oldtunnelChooser;
	// per-channel factors varied over time by changeColorsSlowly and pulseColors2
	private float redFactor = 0.5f, greenFactor=0.8f, blueFactor = 0.1f; 
	/**
	 * Direction flags for the three factors: true moves a factor up toward its maximum and false
	 * moves it down toward its minimum. changeColorsSlowly and pulseColors2 share them.
	 */
	private boolean dirR1=false, dirG1=true, dirB1=true;
	// 0 keeps the music colors, 1 pushes every channel to full intensity
	private float staticColor = 0f;
	/**
	 * Percentage compared against a random draw in checkForChange. A draw below it turns the
	 * change into a color change, so a higher value favors color changes over tunnel changes.
	 */
	private int colorChangeHowOften = 50;
	// normalizer for the single-color (nebula) schemes
	private float normalizerNebulaOneColor = 0.005f;
	/**
	 * Per-step increments used by pulseColors2, each drawn as a random fraction of its d argument.
	 */
	private float colIncrR1, colIncrg1, colIncrb1;
	/**
	 * When true, the next pulseColors2 call draws fresh bounds and steps, then clears the flag.
	 */
	private boolean randomizePulses = true;
	/**
	 * pulseColors2 redraws the maxima in [0, 2) and sets each minimum to its maximum divided by an
	 * integer threshold.
	 */
	private float maxR=2f, maxG = 2f, maxB = 2f, miniR = 0f, miniG = 0f, miniB = 0f;		//RGB control variables for colors
	/**
	 * When true, a loud band chooses between a color change and a tunnel change and resets
	 * rcounter. When false, it only requests color changes.
	 */
	private final boolean colorsAndTunnels;	
	
	/**
	 * Multipliers for micsens used by initnormalizers in microphone mode. The setters only store
	 * them; the normalizers change on the next initnormalizers call.
	 */
	private float tunnelConstant = 0.001f, nebuconstant = 0.000125f;

	/**
	 * Returns the internal array itself, so the caller sees the values written by each later
	 * render call.
	 */
	public float[] getRms() {
		return rms;
	}

	public void setTunnelConstant(float x){
		this.tunnelConstant = x;
	}

	public void setNebuconstant(float x){
		this.nebuconstant = x;
	}

	/**
	 * Takes effect on the next calculateBassMidTrebleColors call, whose switch reads this value
	 * for every band.
	 */
	public void setColorScheme(int colorScheme) {
		this.colorScheme = colorScheme;
	}

	public void setStaticColor(float staticColor) {
		this.staticColor = staticColor;
	}
	public void setColorChangeHowOften(int colorChangeHowOften) {
		this.colorChangeHowOften = colorChangeHowOften;
	}

	/**
	 * Stores the settings, allocates the five-band rms and the three-entry output triples, then
	 * computes the normalizers. Field initializers have already run at this point, so microphone
	 * mode starts from the default tunnelConstant and nebuconstant.
	 */
	public ColorVisualizerMorphs(Random rand, int changeLimit, int numberOfColors, int colorScheme, boolean colorsAndTunnels) {
		this.rand = rand;
		this.changeLimit = changeLimit;
		this.colorScheme = colorScheme;
		this.numberOfColors = numberOfColors;
		this.colorsAndTunnels = colorsAndTunnels;
		rms = new float[equalizerSteps];
		deepBass = new float[3];
		lightBass = new float[3];
		allSounds = new float[3];
		mid = new float[3];
		lightTreble = new float[3];
		initnormalizers();
	}

	/**
	 * Recomputes normalizationConstant, normalizerNebulaOneColor and the five band scales. Without
	 * a microphone, normalizers[0] becomes 0.479 × 0.016 = 0.007664, so a deep-bass magnitude of
	 * 100 maps to about 0.77 before any scheme factor.
	 */
	public void initnormalizers(){
		if(null == normalizers)normalizers = new float[equalizerSteps];
		// The microphone setting is read on each call, so changing SettingsHandlerAFX.mic or
		// micsens needs another call to take effect.
		if(true == SettingsHandlerAFX.mic){
			normalizationConstant = SettingsHandlerAFX.micsens*tunnelConstant;
			normalizerNebulaOneColor = SettingsHandlerAFX.micsens*nebuconstant;
		}else{
			normalizationConstant = 0.016f;
			normalizerNebulaOneColor = 0.005f;
		}
		// per-band scaling of the spectrum magnitudes
		normalizers[0] = 0.479f*normalizationConstant;
		normalizers[1] = 0.371f*normalizationConstant;
		normalizers[2] = 0.500f*normalizationConstant;
		// Bands 3 and 4 get factors at least four times those of bands 0 to 2. For example, 2.040
		// / 0.5 = 4.08 is the smallest such ratio.
		normalizers[3] =2.214f*normalizationConstant;
		normalizers[4] =2.040f*normalizationConstant;
	}

	public float[] getNormalizers() {
		return normalizers;
	}

	/**
	 * Divides a RandomLibrary.Intervall draw over 0 to 70 by ten with integer division, so a draw
	 * of 37 yields 3. When the result equals nolike, it recurses and draws again, so any returned
	 * value differs from nolike.
	 */
	private int getMusicChooser7(int nolike) {
		int colorChooser = (RandomLibrary.Intervall(rand, 0, 70))/10;
		if(colorChooser==nolike){
			return getMusicChooser7(nolike);
		}else{
			return colorChooser;
		}
	}

	/**
	 * Same as getMusicChooser7 with an upper bound of 60. moreInfra, slowlyRandoms and
	 * changingMusicColors use it for six-way choices.
	 */
	private int getMusicChooser6(int nolike) {
		int colorChooser = (RandomLibrary.Intervall(rand, 0, 60))/10;
		if(colorChooser==nolike){
			return getMusicChooser6(nolike);
		}else{
			return colorChooser;
		}
	}

	/**
	 * Variant with an upper bound of 30, used by changingMusicColors when numberOfColors is 3.
	 */
	private int getMusicChooser3(int nolike) {
		int colorChooser = (RandomLibrary.Intervall(rand, 0, 30))/10;
		if(colorChooser==nolike){
			return getMusicChooser3(nolike);
		}else{
			return colorChooser;
		}
	}

	/**
	 * Variant with an upper bound of 40, used when numberOfColors is 4.
	 */
	private int getMusicChooser4(int nolike) {
		int colorChooser = (RandomLibrary.Intervall(rand, 0, 40))/10;
		if(colorChooser==nolike){
			return getMusicChooser4(nolike);
		}else{
			return colorChooser;
		}
	}

	/**
	 * Variant with an upper bound of 50, used when numberOfColors is 5.
	 */
	private int getMusicChooser5(int nolike) {
		int colorChooser = (RandomLibrary.Intervall(rand, 0, 50))/10;
		if(colorChooser==nolike){
			return getMusicChooser5(nolike);
		}else{
			return colorChooser;
		}
	}

	/**
	 * Sums re² + im² over bins i through j inclusive, reading bin t from bytes[2t] and
	 * bytes[2t+1], and returns the square root. The byte products are computed as ints, so each
	 * term is at most 128² = 16384. The array must reach index 2j + 1. With no bytes, the result
	 * is 0.
	 */
	private float magnitudeInPartOfSpectrum(FFTData data, int i, int j) {
		float magnitude = 0;
		if (data.bytes != null) {
			for (int t = i; t <= j; t++)
				magnitude += data.bytes[t * 2] * data.bytes[t * 2]
						+ data.bytes[t * 2 + 1] * data.bytes[t * 2 + 1];
			// A single bin holding bytes 3 and 4 gives sqrt(9 + 16) = 5.
			magnitude = (float) Math.sqrt(magnitude);
		}
		return magnitude;
	}

	/**
	 * Computes the five equalizer band magnitudes from byte FFT data, tests each against
	 * changeLimit and keeps the largest as amplitude. The bin ranges widen upward (3, 7, 40, 70
	 * and 365 bins), and the last one needs bytes of length at least 970.
	 */
	public void renderBaseMidTreble(FFTData fftData) {
		// Counts frames so that checkForChange ignores loud peaks until more than 100 frames have
		// passed.
		rcounter++;
		rms[0] = magnitudeInPartOfSpectrum(fftData, 0, 2);
		// Every band is tested. In combined mode, the first qualifying band resets rcounter, so
		// later bands in the same frame no longer qualify.
		checkForChange(rms[0]);
		// amplitude restarts from band 0 each frame and is raised to any larger band that follows.
		amplitude = rms[0];
		rms[1] = magnitudeInPartOfSpectrum(fftData, 3, 9);
		checkForChange(rms[1]);
		if (rms[1]>amplitude) amplitude = rms[1];
		rms[2] = magnitudeInPartOfSpectrum(fftData, 10, 49);
		checkForChange(rms[2]);
		if (rms[2]>amplitude) amplitude = rms[2];
		rms[3] = magnitudeInPartOfSpectrum(fftData, 50, 119);
		checkForChange(rms[3]);
		if (rms[3]>amplitude) amplitude = rms[3];
		rms[4] = magnitudeInPartOfSpectrum(fftData, 120, 484);
		checkForChange(rms[4]);
		if (rms[4]>amplitude) amplitude = rms[4];
	}
	/**
	 * Nebula path: one magnitude over bins 1 to 484, skipping bin 0. amplitude, rcounter and the
	 * change flags are left untouched.
	 */
	public void renderOne(FFTData fftData) {
		rms[0] = magnitudeInPartOfSpectrum(fftData, 1, 484);
	}
	
	/**
	 * Microphone nebula path: one magnitude over bins 1 to 119 of the interleaved double array. It
	 * is never 0 because of the floor in magnitudeInPartOfSpectrumMic.
	 */
	public void renderOneMic(double[] fftData) {
		rms[0] = (float) magnitudeInPartOfSpectrumMic(fftData, 1, 119);
	}

	/**
	 * Microphone equalizer path with narrower upper ranges ending at bin 119. Unlike
	 * renderBaseMidTreble, it does not update amplitude or rcounter and does not call
	 * checkForChange, so no change requests come from here.
	 */
	public void micBaseMidTreble(double[] fftData) {
		rms[0] = (float) magnitudeInPartOfSpectrumMic(fftData, 0, 2);
		rms[1] = (float) magnitudeInPartOfSpectrumMic(fftData, 3, 9);
		rms[2] = (float) magnitudeInPartOfSpectrumMic(fftData, 10, 35);
		rms[3] = (float) magnitudeInPartOfSpectrumMic(fftData, 36, 74);
		rms[4] = (float) magnitudeInPartOfSpectrumMic(fftData, 75, 119);
	}

	/**
	 * Requests a change when one band exceeds changeLimit after more than 100 frames. With
	 * colorChangeHowOften at 50, a draw of 30 sets changeColors and a draw of 70 sets
	 * changeTunnels.
	 */
	private void checkForChange(float amp) {
		if ((amp > changeLimit)&&(rcounter> 100)) {
			if(colorsAndTunnels){
				if(RandomLibrary.Intervall(rand, 0, 100)<colorChangeHowOften){
					changeColors=true;
				}else{
					changeTunnels=true;
				}
				// After this reset, the next request must wait another 101 renderBaseMidTreble
				// calls.
				rcounter = 0;
			}else{
				changeColors=true;
			}
		}
	}

	/**
	 * Picks a tunnel pattern when changeTunnels is set, then writes RGBA values for a howVertical
	 * by howHorizontal grid into vred. vred must hold at least 4 × howVertical × howHorizontal
	 * floats.
	 */
	public void moreInfra(final float[] color1,final float[] color2,final float[] color3,final float[] color4, 
			final int howVertical,  final int howHorizontal,final float alpha, float[] vred){

		// The new choice becomes the one to avoid next time. Clearing the flag keeps the pattern
		// until a later loud peak draws a tunnel change.
		if(changeTunnels){
			tunnelChooser = getMusicChooser6(oldtunnelChooser);
			oldtunnelChooser = tunnelChooser;
			changeTunnels=false;
		}
		// Choices 2 and 3 both map to infraColors, so it covers two of the six possible values.
		switch(tunnelChooser){
		case 0:
			transcendent(color1,color2,color3,howVertical, howHorizontal, alpha,vred);
			break;
		case 1:
			hypno(color1,color2,color3,howVertical, howHorizontal, alpha,vred);
			break;
		case 2:
			infraColors(color1, color2, color3, color4, howVertical, howHorizontal, alpha, vred);
			break;
		case 3:
			infraColors(color1, color2, color3, color4, howVertical, howHorizontal, alpha, vred);
			break;
		case 4:
			shiningEctoplasma(color1, color2, color3, color4, howVertical, howHorizontal, alpha, vred);
			break;
		case 5:
			underThePyramids(color1, color2, color3, color4, howVertical, howHorizontal, alpha, vred);
			break;
		}
	}
	/**
	 * Maps chooser value k to a sweep scheme for band i, with a separate table for each
	 * numberOfColors. If k or numberOfColors has no entry, red, green and blue stay unchanged, so
	 * the caller copies the last computed color.
	 */
	private void sameMusicColorsForEachCluster(int i, int k){
		if((numberOfColors==6)||(numberOfColors==7)){
			switch(k){
			case 0:
				yellowToBlue(i);
				break;
			case 1:
				greenToPurple(i);
				break;
			case 2:
				lots2(i);
				break;
			case 3:
				yellowToRed(i);
				break;
			case 4:
				redToBlue(i);
				break;
			case 5:
				greenToRed(i);
				break;
			case 6:
				lots2(i);
				break;			
			}
		}else if(numberOfColors==3){
			switch(k){
			case 0:
				greenToPurple(i);
				break;
			case 1:
				greenToRed(i);
				break;
			case 2:
				yellowToRed(i);
				break;
			}
		}else if(numberOfColors==4){
			switch(k){
			case 0:
				lots2(i);
				break;
			case 1:
				yellowToRed(i);
				break;
			case 2:
				redToBlue(i);
				break;
			case 3:
				greenToRed(i);
				break;
			case 4:
				lots2(i);
				break;

			}
		}else if(numberOfColors==65){
			switch(k){

			case 0:
				yellowToBlue(i);
				break;
			case 1:
				greenToPurple(i);
				break;
			case 2:
				lots2(i);
				break;
			case 3:
				yellowToRed(i);
				break;
			case 4:
				lots2(i);
				break;
			case 5:
				greenToRed(i);
				break;
			}
		}else if(numberOfColors==68){
			switch(k){

			case 0:
				yellowOpt2(i);
				break;
			case 1:
				yellowOpt2(i);
				break;
			case 2:
				greenToPurple(i);
				break;
			case 3:
				greenToRed(i);
				break;
			case 4:
				yellowToRed(i);
				break;
			case 5:
				yellowToRed(i);
				break;
			}
		}else if(numberOfColors==66){
			switch(k){

			case 0:
				yellowToBlue(i);
				break;
			case 1:
				lots2(i);
				break;
			case 2:
				greenToRed(i);
				break;
			case 3:
				yellowToRed(i);
				break;
			case 4:
				redToBlue(i);
				break;
			case 5:
				lots2(i);
				break;
			}
		}else if(numberOfColors==67){
			// For 67, the chooser is ignored and every band uses lots2.
			lots2(i);			
		}else if(numberOfColors==71){
			switch(k){
			case 0:
				yellowOpt2(i);
				break;
			case 1:
				greenToPurple(i);
				break;
			case 2:
				greenToRed(i);
				break;
			case 3:
				yellowToRed(i);
				break;
			case 4:
				yellowToRed(i);
				break;
			case 5:
				lots2(i);
				break;
			case 6:
				redToBlue(i);
				break;
			}		  
		}
	}

	/**
	 * When changeColors is set, draws a new chooser for the configured numberOfColors, then
	 * applies it to band i. The flag is cleared on the first band, so all five bands of one frame
	 * share the same choice.
	 */
	private void changingMusicColors(int i){
		if(changeColors){
			if(numberOfColors==7){
				colorChooser = getMusicChooser7(oldcolorChooser);
			} else if((numberOfColors==6)||(numberOfColors==65)||(numberOfColors==66)||(numberOfColors==68)){
				colorChooser = getMusicChooser6(oldcolorChooser);
			} else if(numberOfColors==5){
				colorChooser = getMusicChooser5(oldcolorChooser);
			} else if(numberOfColors==4){
				colorChooser = getMusicChooser4(oldcolorChooser);
			} else if(numberOfColors==3){
				colorChooser = getMusicChooser3(oldcolorChooser);
			}
			// For a numberOfColors outside 3 to 7, 65, 66 and 68 (such as 67 or 71), nothing is
			// drawn and colorChooser keeps its previous value.
			oldcolorChooser = colorChooser;
			changeColors=false;
		}
		sameMusicColorsForEachCluster(i, colorChooser);
	}

	/**
	 * Red and green follow the band as 0.56 × value + 0.2, and blue is their complement. A scaled
	 * value of 0.5 gives 0.48, 0.48 and 0.52.
	 */
	private void yellowOpt(int i) {
		red = normalizers[i] * rms[i]*0.7f*0.8f + 0.2f;
		green = red;
		blue = 1f - red;
	}

	/**
	 * Like yellowOpt, but scales the result by 1.2 and fixes blue at 0.8. A scaled value of 0.5
	 * gives red and green of 0.576. No clamping is applied.
	 */
	private void yellowOpt2(int i) {
		red = normalizers[i] * rms[i]*0.7f*0.8f + 0.2f;
		red = red*1.2f;
		green = red;
		blue = 0.8f;
	}

	/**
	 * Uses the overall amplitude instead of band i, so every band gets the same color. amplitude
	 * is set only by renderBaseMidTreble.
	 */
	private void red() {
		red = amplitude*normalizationConstant;
		green = 0.5f;
		blue = 0.5f;
	}

	/**
	 * Red and green both follow the overall amplitude, over a fixed blue of 0.7.
	 */
	private void green() {
		red=amplitude*normalizationConstant;
		green = amplitude*normalizationConstant;
		blue = 0.7f;
	}

	/**
	 * Only blue follows band i; red and green stay at 0.6.
	 */
	private void blue(int i) {
		red = 0.6f;
		green = 0.6f;
		blue = normalizers[i] * rms[i];
	}

	/**
	 * Red is 0.7 × the scaled band, green rises from 0.33 with red, and blue falls as red rises. A
	 * value of 0.5 gives red 0.35, green about 0.565 and blue 0.65 before adjustColors.
	 */
	private void yellowToBlue(int i) {
		red = normalizers[i] * rms[i]*0.7f;
		green = red*0.67f+0.33f;
		blue  = 1f - red;
		adjustColors();
	}

	/**
	 * Reads red from the previous call before overwriting it, so the result depends on earlier
	 * scheme state as well as on band i.
	 */
	private void lots(int i) {
		blue = normalizers[i] * rms[i];
		green = red * 0.67f + 0.33f;
		red = 1.0f-red;
		adjustColors();
	}

	/**
	 * Blue follows band i and red is its complement. Green is computed from the red left by the
	 * previous call before red is replaced, so green lags one band behind. A previous red of 0.4
	 * and a scaled value of 0.3 give blue 0.3, green 0.598 and red 0.7.
	 */
	private void lots2(int i) {
		blue = normalizers[i] * rms[i];
		green = red * 0.67f + 0.33f;
		red = 1.0f-blue;
		adjustColors();
	}

	/**
	 * Shifts the lots2 channels using Java float remainders. % keeps the sign of the dividend, so
	 * (green − 0.7) % 1.0 stays negative when green is below 0.7: 0.598 gives −0.102. No clamping
	 * follows.
	 */
	private void lots3(int i) {
		blue = normalizers[i] * rms[i];
		// Values past 1 wrap back into range: a scaled value of 0.6 becomes 1.14 % 1.0 = 0.14.
		blue = (blue + 0.54f)%1.0f;
		green = red * 0.67f + 0.33f;
		green = (green - 0.7f)%1.0f;
		red = 1.0f-blue;
		red = (red + 0.5f)%1.0f;
		adjustColors();
	}

	/**
	 * Same structure as lots3 with other offsets. Red becomes (1 − blue − 0.72) % 1.0, which is
	 * negative whenever 1 − blue is below 0.72.
	 */
	private void lots4(int i) {
		blue = normalizers[i] * rms[i];
		blue = (blue + 0.54f)%1.0f;
		green = red * 0.67f + 0.33f;
		green = (green + 0.44f)%1.0f;
		red = 1.0f-blue;
		red = (red - 0.72f)%1.0f;
		adjustColors();
	}
	/**
	 * Offset variant of lots3 whose shifts are all positive. Each channel stays in [0, 1) as long
	 * as the band value and the previous red are non-negative.
	 */
	private void alienAmbience(int i) {
		blue = normalizers[i] * rms[i];
		blue = (blue + 0.54f)%1.0f;
		green = red * 0.67f + 0.33f;
		green = (green + 0.335f)%1.0f;
		red = 1.0f-blue;
		red = (red + 0.37f)%1.0f;
		adjustColors();
	}
	/**
	 * Shifts blue down by 0.1 and green down by 0.28 before the remainder. A band value below 0.1
	 * therefore gives a negative blue, and red = 1 − blue ends above 1.
	 */
	private void alienRainbow(int i) {
		blue = normalizers[i] * rms[i];
		blue = (blue - 0.1f)%1.0f;
		green = red * 0.67f + 0.33f;
		green = (green - 0.28f)%1.0f;
		red = 1.0f-blue;
		adjustColors();
	}
	/**
	 * Green starts from 0.89 instead of 0.33 before its 0.335 shift. A previous red of 0 gives
	 * (0.89 + 0.335) % 1.0 = 0.225.
	 */
	private void streamingCandy(int i) {
		blue = normalizers[i] * rms[i];
		blue = (blue + 0.92f)%1.0f;
		green = red * 0.67f + 0.89f;
		green = (green + 0.335f)%1.0f;
		red = 1.0f-blue;
		red = (red + 0.86f)%1.0f;
		adjustColors();
	}

	/**
	 * Red moves toward 1 on every call through red × 0.67 + 0.33, whatever the band. Starting from
	 * 0, it goes 0.33, 0.551, 0.699 and so on. Green follows band i and blue is its complement.
	 */
	private void yellowToRed(int i) {
		red = red*0.67f + 0.33f;
		green = normalizers[i] * rms[i];
		blue  = 1f - green;
		adjustColors();
	}
	/**
	 * Blue takes 0.85 × the scaled band, red takes its complement and green is off.
	 */
	private void redToBlue(int i) {
		blue = normalizers[i] * rms[i]*.85f;
		green=0f;
		red = 1f - blue;

		adjustColors();
	}
	/**
	 * Mirror of redToBlue using green: green takes 0.7 × the band, red its complement, blue is
	 * off.
	 */
	private void greenToRed(int k) {
		blue=0f;
		green = normalizers[k] * rms[k]*0.7f;
		red = 1f - green;

		adjustColors();
	}
	/**
	 * Shifts blue down by 0.73, so a band value of 0.2 gives blue −0.53 and red (1.53 + 0.12) %
	 * 1.0 = 0.65.
	 */
	private void alienRasta(int k) {		
		blue = normalizers[k] * rms[k];
		blue = (blue - 0.73f)%1.0f;
		green = red * 0.67f + 0.33f;
		green = (green + 0.77f)%1.0f;
		red = 1.0f-blue;
		red = (red + 0.12f)%1.0f;
		adjustColors();
	}

	/**
	 * Blue is fixed at 1, red follows 0.7 × the band and green is its complement.
	 */
	private void greenToPurple(int k) {		
		red = normalizers[k] * rms[k]*0.7f;
		green=1.0f-red;
		blue= 1f;

		adjustColors();
	}

	/**
	 * Linear blend toward white by staticColor, applied after the sweep schemes. With staticColor
	 * at 0.25, a channel of 0.4 becomes 0.75 × 0.4 + 0.25 = 0.55. Unlike adjust, it does not
	 * clamp.
	 */
	private void adjustColors() {
		blue  = (1.0f-staticColor)*blue  + staticColor;
		green = (1.0f-staticColor)*green + staticColor;
		red = (1.0f-staticColor)*red + staticColor;
	}

	/**
	 * Clamps each channel to [0, 1]. The slowly schemes rely on it because their factors can reach
	 * 2.
	 */
	private void adjust() {
		if (blue < 0) blue = 0;
		if (red < 0) red = 0;
		if (green < 0) green = 0;
		if (blue > 1f) blue = 1f;
		if (red > 1f) red = 1f;
		if (green > 1f) green = 1f;
	}
	/**
	 * Grey: all three channels equal the scaled band i.
	 */
	private void noColors(int i) {
		blue = normalizers[i]*rms[i];
		green = normalizers[i]*rms[i];
		red = normalizers[i]*rms[i];
	}
	/**
	 * Grey from the overall amplitude, so all bands share one shade.
	 */
	private void amplitude() {
		blue = (amplitude*normalizationConstant);
		green = (amplitude*normalizationConstant);
		red = (amplitude*normalizationConstant);
	}
	/**
	 * On a change request, picks one of six slowly-style schemes, then applies it to band i.
	 * Unlike changingMusicColors, it sets oldcolorChooser and clears changeColors on every call.
	 */
	private void slowlyRandoms(int i) {
		if(changeColors){
			colorChooser = getMusicChooser6(oldcolorChooser);
		}
		oldcolorChooser = colorChooser;
		changeColors=false;	        
		switch(colorChooser){
		case 0:
			slowlyBlue(i);
			break;
		case 1:
			slowlyGreen(i);			
			break;
		case 2:
			slowlyRed(i);
			break;
		case 3:
			pulsingRed(i);
			break;
		case 4:
			slowly7(i);
			break;
		case 5:
			redAndBlue(i);
			break;
		}
	}

	/* colors for nebula mode only */
	public void calculateOneColors(int scheme) {
		// Computes the single nebula color from rms[0] and normalizerNebulaOneColor and publishes
		// it through adjust1 into allSounds. A scheme number without a case leaves allSounds as it
		// was. Each number selects the counterpart of the same-numbered scheme in
		// calculateBassMidTrebleColors.
		switch (scheme) {
		case 91:
			slowly1();
			break;
		case 56:
			greenToPurple1();
			break;
		case 58:
			yellowToRed1();
			break;
		case 55:
			yellowToBlue1();
			break;
		case 61:
			redToBlue1();
			break;
		case 63:
			greenToRed1();
			break;
		case 85:
			lots21();
			break;
		case 64:
			lots21();
			break;
		case 93:
			slowlyBlue1();
			break;
		case 94:
			slowlyGreen1();
			break;
		case 95:
			slowlyRed1();
			break;
		case 96:
			pulsingRed1();
			break;
		case 97:
			slowly71();
			break;
		case 98:
			redAndBlue1();
			break;
		}
	}

	/**
	 * These variants repeat their equalizer counterparts on rms[0] and finish with adjust1 instead
	 * of adjustColors. As a result, staticColor affects only slowlyBlue1 through redAndBlue1.
	 */
	private void greenToRed1() {
		blue=0f;
		green = normalizerNebulaOneColor * rms[0]*0.7f;
		red = 1f - green;

		adjust1();
	}

	/**
	 * Red moves toward 1 across calls as in yellowToRed, starting from whatever red the last
	 * scheme left.
	 */
	private void yellowToRed1() {
		red = red*0.67f + 0.33f;
		green = normalizerNebulaOneColor * rms[0];
		blue  = 1f - green;
		adjust1();
	}

	private void yellowToBlue1() {
		red = normalizerNebulaOneColor * rms[0]*0.7f;
		green = red*0.67f+0.33f;
		blue  = 1f - red;

		adjust1();
	}

	private void redToBlue1() {
		blue = normalizerNebulaOneColor * rms[0]*.85f;
		green=0f;
		red = 1f - blue;

		adjust1();
	}

	private void greenToPurple1() {		
		red = normalizerNebulaOneColor * rms[0]*0.7f;
		green=1.0f-red;
		blue= 1f;

		adjust1();
	}

	/**
	 * Green uses the red from the previous scheme call, so it lags one call behind.
	 */
	private void lots21() {
		blue = normalizerNebulaOneColor * rms[0];
		green = red * 0.67f + 0.33f;
		red = 1.0f-blue;

		adjust1();
	}

	/**
	 * Advances the shared factors one slow step, then scales blue by the band and red and green by
	 * its complement. Factors up to 2 can push a channel past 1, which adjust1 clamps.
	 */
	private void slowly1() {
		changeColorsSlowly(0.38f, 0.47f, 0.63f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		blue=blueFactor   * normalizerNebulaOneColor * rms[0];
		green=greenFactor * (1.0f - rms[0]*normalizerNebulaOneColor);
		red=redFactor     * (1.0f -(normalizerNebulaOneColor * rms[0]));

		adjust1();
	}
	/**
	 * Blends toward white by staticColor inline, the same way adjustColors does, before the clamp.
	 */
	private void slowlyBlue1() {
		changeColorsSlowly(0.59f, 0.43f, 0.33f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		blue=staticColor+(1.0f-staticColor)*blueFactor*normalizerNebulaOneColor * rms[0];
		green=staticColor + (1.0f-staticColor)*(1.0f - rms[0]*normalizerNebulaOneColor);
		red=staticColor + (1.0f-staticColor)*redFactor*(1.0f -(normalizerNebulaOneColor * rms[0]));
		adjust1();
	}
	/**
	 * Here blueFactor drives green, and blue follows the band's complement with no factor.
	 */
	private void slowlyGreen1() {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		green=staticColor+(1.0f-staticColor)*blueFactor*normalizerNebulaOneColor * rms[0];		
		blue=staticColor + (1.0f-staticColor)*(1.0f - rms[0]*normalizerNebulaOneColor);
		red=staticColor + (1.0f-staticColor)*redFactor*(1.0f - (normalizerNebulaOneColor * rms[0]));
		adjust1();
	}
	private void slowlyRed1() {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor+(1.0f-staticColor)*blueFactor*normalizerNebulaOneColor * rms[0];
		blue=staticColor + (1.0f-staticColor)*(1.0f - rms[0]*normalizerNebulaOneColor);
		green=staticColor + (1.0f-staticColor)*redFactor*(1.0f - (normalizerNebulaOneColor * rms[0]));
		adjust1();
	}
	/**
	 * Blue is fixed at 0.5 before blending, while red follows the band through blueFactor.
	 */
	private void pulsingRed1() {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor + (1.0f-staticColor)*blueFactor*normalizerNebulaOneColor * rms[0];
		blue=staticColor + (1.0f-staticColor)*(0.5f);
		green=staticColor + (1.0f-staticColor)*redFactor*(1.0f - (normalizerNebulaOneColor * rms[0]));
		adjust1();
	}
	private void slowly71() {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor + (1.0f-staticColor)*0.5f;
		blue=staticColor+(1.0f-staticColor)*blueFactor*normalizerNebulaOneColor * rms[0];
		green=staticColor+(1.0f-staticColor)*redFactor*(1.0f - (normalizerNebulaOneColor * rms[0]));
		adjust1();
	}
	private void redAndBlue1() {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor + (1.0f-staticColor)*redFactor*(1.0f -(normalizerNebulaOneColor * rms[0]));
		blue=staticColor+(1.0f-staticColor)*blueFactor*normalizerNebulaOneColor * rms[0];
		green=staticColor + (1.0f-staticColor)*(0.5f);
		adjust1();
	}

	/**
	 * Clamps the working color to [0, 1] and copies it into allSounds; this is the only place that
	 * writes allSounds.
	 */
	private void adjust1() {
		if (blue < 0) blue = 0;
		if (red < 0) red = 0;
		if (green < 0) green = 0;
		if (blue > 1f) blue = 1f;
		if (red > 1f) red = 1f;
		if (green > 1f) green = 1f;
		allSounds[0] = red;
		allSounds[1] = green;
		allSounds[2] = blue;
	}
	/**
	 * Randomly moves the color factors up and down between random bounds.
	 * @param d scales the random step size
	 */
	private void pulseColors2(float d) {
		// Setup while randomizePulses is true: each maximum lands in [0, 2), and each minimum is
		// that maximum divided by an integer threshold. A draw of 45 gives 45 / 10 + 2 = 6, so
		// miniR = maxR / 6.
		if (randomizePulses) {						//only set some of the variables when needed
			float r1 = rand.nextFloat();
			float g1 = rand.nextFloat();
			float b1 = rand.nextFloat();
			maxR = rand.nextFloat() * 2;
			maxG = rand.nextFloat() * 2;
			maxB = rand.nextFloat() * 2;
			float thr1 = RandomLibrary.Intervall(rand, 0, 90)/10+2;
			float thr2 = RandomLibrary.Intervall(rand, 0, 90)/10+2;
			float thr3 = RandomLibrary.Intervall(rand, 0, 90)/10+2;
			miniR = maxR/thr1;
			miniG = maxG/thr2;
			miniB = maxB/thr3;
			colIncrR1 = (r1*d);			
			colIncrg1 = (g1*d);
			colIncrb1 = (b1*d);
			randomizePulses = false;
		}
		// Each factor climbs by its step until it reaches the maximum; on the next call it draws a
		// new step and maximum and turns down. On reaching the minimum, it draws a new minimum
		// from the current maximum and turns up. Turning calls do not move the factor, and a step
		// can overshoot a bound by up to one step.
		if (dirR1) {
			if (redFactor < maxR) {
				redFactor += colIncrR1;
			} else {
				colIncrR1 = rand.nextFloat() * d;		//new step size
				maxR = rand.nextFloat() * 2;				//new upper bound
				dirR1 = false;						//change direction
			}
		} else {
			if (redFactor > miniR) {
				redFactor -= colIncrR1;
			} else {
				float thr = RandomLibrary.Intervall(rand, 0, 90)/10+2;
				miniR = maxR/thr;
				dirR1 = true;
			}
		}
		if (dirG1) {
			if (greenFactor < maxG) {
				greenFactor += colIncrg1;
			} else {
				colIncrg1 = rand.nextFloat() * d;
				maxG = rand.nextFloat() * 2;
				dirG1 = false;
			}
		} else {
			if (greenFactor > miniG) {
				greenFactor -= colIncrg1;
			} else {
				float thr = RandomLibrary.Intervall(rand, 0, 90)/10+2;
				miniG = maxG/thr;
				dirG1 = true;
			}
		}
		if (dirB1) {
			if (blueFactor < maxB) {
				blueFactor += colIncrb1;
			} else {
				colIncrb1 = d * rand.nextFloat();
				maxB = rand.nextFloat() * 2;
				dirB1 = false;
			}
		} else {
			if (blueFactor > miniB) {
				blueFactor -= colIncrb1;
			} else {
				float thr = RandomLibrary.Intervall(rand, 0, 90)/10+2;
				miniB = maxB/thr;
				dirB1 = true;
			}
		}
	}

	/**
	 * Runs the selected scheme for each band i from 0 to 4 and copies the working color of bands 1
	 * to 4 into deepBass, lightBass, mid and lightTreble. Band 0 is computed but not copied,
	 * though its red still feeds band 1 in schemes that read the previous red. The slowly schemes
	 * advance their shared factors once per band, so five steps per call.
	 */
	public void calculateBassMidTrebleColors(int alone) {
		for (int i = 0; i < equalizerSteps; i++) {
			switch (colorScheme) {
			case 55:
				yellowToBlue(i);
				break;
			case 56:
				greenToPurple(i);
				break;
			case 58:
				yellowToRed(i);
				break;
			case 61:
				redToBlue(i);
				break;
			case 63:
				greenToRed(i);
				break;
			case 64:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
				lots2(i);
				break;
			case 113:
				lots3(i);
				break;
			case 114:
				lots4(i);
				break;
			case 115:
				alienAmbience(i);
				break;
			case 116:
				alienRainbow(i);
				break;
			case 117:
				streamingCandy(i);
				break;
			case 120:
				alienRasta(i);
				break;
			case 65:
				amplitude();
				break;
			case 66:
				noColors(i);
				break;
			case 86:
				yellowOpt(i);
				break;
			case 87:
				yellowOpt2(i);
				break;
			case 88:
				red();
				break;
			case 89:
				green();
				break;
			case 90:
				blue(i);
				break;
			case 60:
				// A positive alone pins scheme 60 to that table entry for every band and frame.
				// Zero or a negative value falls back to the randomly changing choice.
				if(alone>0){
					sameMusicColorsForEachCluster(i, alone);
				}else{
					changingMusicColors(i);
				}
				break;
			case 101:
				changingMusicColors(i);
				break;
			case 91:
				slowly(i);
				break;
			case 92:
				slowly2(i);
				break;
			case 93:
				slowlyBlue(i);
				break;
			case 94:
				slowlyGreen(i);
				break;
			case 95:
				slowlyRed(i);
				break;
			case 96:
				pulsingRed(i);
				break;
			case 97:
				slowly7(i);
				break;
			case 98:
				redAndBlue(i);
				break;
			case 99:
				slowlyRandoms(i);
				break;
			}
			switch (i) {
			case 0:
				break;
			case 1:
				deepBass[0] = red;
				deepBass[1] = green;
				deepBass[2] = blue;
				break;
			case 2:
				lightBass[0] = red;
				lightBass[1] = green;
				lightBass[2] = blue;
				break;
			case 3:
				mid[0] = red;
				mid[1] = green;
				mid[2] = blue;
				break;
			case 4:
				lightTreble[0] = red;
				lightTreble[1] = green;
				lightTreble[2] = blue;
				break;
			}
		}
	}

	/**
	 * Two-by-two checker of three colors: even rows alternate col1 and col2, odd rows alternate
	 * col3 and col1. Each cell writes red, green, blue and alpha at count, so row 1, column 0 gets
	 * col3.
	 */
	public void transcendent(final float[] col1,final float[] col2,final float[] col3, final int howVertical, final int howHorizontal,final float alpha, float vred[]) {
		int count = 0;
		for (int i = 0; i < howVertical; i++) {
			for (int j = 0; j < howHorizontal; j++) {
				if (i % 2 == 0) {
					if (j % 2 == 0) {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					}
				} else {
					if (j % 2 == 0) {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					}
				}
				count += 4;
			}
		}
	}

	/**
	 * Stripes with period 3: even rows run col1, col2, col3 and odd rows run col3, col2, col1, so
	 * col2 falls in the same columns on every row.
	 */
	public void hypno(final float[] col1, final float[] col2,final float[] col3, final int howVertical, final int howHorizontal,final float alpha, float vred[]) {
		int count = 0;
		for (int i = 0; i < howVertical; i++) {
			for (int j = 0; j < howHorizontal; j++) {
				if (i % 2 == 0) {
					if (j % 3 == 0) {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					} else if (j % 3 == 1) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					}
				} else {
					if (j % 3 == 0) {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					} else if (j % 3 == 1) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					}
				}
				count += 4;
			}
		}
	}

	/**
	 * Same checker as transcendent, except that every row with i % 5 == 2 (rows 2, 7, 12 and so
	 * on) is overwritten entirely with col2 after the checker color is written.
	 */
	public void underworld(final float[] col1,final float[] col2,final float[] col3, final int howVertical, final int howHorizontal,final float alpha, float vred[]) {
		int count = 0;
		for (int i = 0; i < howVertical; i++) {
			for (int j = 0; j < howHorizontal; j++) {
				if (i % 2 == 0) {
					if (j % 2 == 0) {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					}
					if (i % 5 == 2) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					}
				} else {
					if (j % 2 == 0) {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					}
					if (i % 5 == 2) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					}
				}
				count += 4;
			}
		}
	}

	/**
	 * Columns repeat every four cells as col1, col4, col2, col3 regardless of row, giving vertical
	 * stripes.
	 */
	public void infraColors(final float[] col1,final float[] col2,final float[] col3,final float[] col4, 
			final int howVertical, final int howHorizontal,final float alpha, float vred[]) {
		int count = 0;
		for (int i = 0; i < howVertical; i++) {
			for (int j = 0; j < howHorizontal; j++) {
				if (j % 4 == 0) {
					vred[count] = col1[0];
					vred[count + 1] = col1[1];
					vred[count + 2] = col1[2];
					vred[count + 3] = alpha;
				} else {
					if (j % 4 == 2) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					} else if (j % 4 == 3) {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col4[0];
						vred[count + 1] = col4[1];
						vred[count + 2] = col4[2];
						vred[count + 3] = alpha;
					}
				}
				count += 4;
			}
		}
	}

	/**
	 * Period-3 stripes that shift between rows: even rows use col1, col2, col3 and odd rows use
	 * col4, col1, col2.
	 */
	public void shiningEctoplasma(final float[] col1,final float[] col2,final float[] col3, final float[] col4,
			final int howVertical, final int howHorizontal,final float alpha, float vred[]) {
		int count = 0;
		for (int i = 0; i < howVertical; i++) {
			for (int j = 0; j < howHorizontal; j++) {
				if (i % 2 == 0) {
					if (j % 3 == 0) {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					} else if (j % 3 == 1) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					}
				} else {
					if (j % 3 == 0) {
						vred[count] = col4[0];
						vred[count + 1] = col4[1];
						vred[count + 2] = col4[2];
						vred[count + 3] = alpha;
					} else if (j % 3 == 1) {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					} else {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					}
				}
				count += 4;
			}
		}
	}

	/**
	 * Fills every RGBA group of vred with one color. The length must be a multiple of four;
	 * otherwise the final partial group indexes past the end.
	 */
	public void nebColors(float vred[], final float []c,float alpha){
		for (int i = 0; i < vred.length; i += 4) {
			vred[i] = c[0];
			vred[i + 1] = c[1];
			vred[i + 2] = c[2];
			vred[i + 3] = alpha;
		}
	}

	/**
	 * Period-4 stripes with odd rows reversed: even rows run col1 to col4 and odd rows run col4 to
	 * col1.
	 */
	public void underThePyramids(final float[] col1,final float[] col2,final float[] col3, final float[] col4,
			final int howVertical, final int howHorizontal,final float alpha, float vred[]) {
		int count = 0;
		for (int i = 0; i < howVertical; i++) {
			for (int j = 0; j < howHorizontal; j++) {
				if (i % 2 == 0) {
					if (j % 4 == 0) {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					} else if (j % 4 == 1) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					} else if (j % 4 == 2) {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					} else if (j % 4 == 3) {
						vred[count] = col4[0];
						vred[count + 1] = col4[1];
						vred[count + 2] = col4[2];
						vred[count + 3] = alpha;
					}
				} else {
					if (j % 4 == 0) {
						vred[count] = col4[0];
						vred[count + 1] = col4[1];
						vred[count + 2] = col4[2];
						vred[count + 3] = alpha;
					} else if (j % 4 == 1) {
						vred[count] = col3[0];
						vred[count + 1] = col3[1];
						vred[count + 2] = col3[2];
						vred[count + 3] = alpha;
					} else if (j % 4 == 2) {
						vred[count] = col2[0];
						vred[count + 1] = col2[1];
						vred[count + 2] = col2[2];
						vred[count + 3] = alpha;
					} else if (j % 4 == 3) {
						vred[count] = col1[0];
						vred[count + 1] = col1[1];
						vred[count + 2] = col1[2];
						vred[count + 3] = alpha;
					}
				}
				count += 4;
			}
		}
	}

	/**
	 * Draws a new index over seven choices, avoiding the previous one, clears changeColors and
	 * maps the index to mentalColors pattern 3, 7, 11, 12, 19, 20 or 5. The draw also moves
	 * colorChooser, which the music-color schemes share.
	 */
	private int randomMental(){
		colorChooser= getMusicChooser7(oldcolorChooser);
		oldcolorChooser = colorChooser;
		changeColors=false;
		int colorschemeMental=0;
		switch(colorChooser){
		case 0:
			colorschemeMental=3;
			break;
		case 1:
			colorschemeMental=7;
			break;
		case 2:
			colorschemeMental=11;
			break;
		case 3:
			colorschemeMental=12;
			break;
		case 4:
			colorschemeMental=19;
			break;
		case 5:
			colorschemeMental=20;
			break;
		case 6:
			colorschemeMental=5;
			break;	        
		}
		return colorschemeMental;
	}


	/**
	 * Writes one RGBA color per cell of a rows by columns grid into rred, using up to four colors
	 * a to d in patterns numbered 0 to 28. In random mode the pattern changes only while
	 * changeColors is pending; otherwise colorSchemeMental is used directly. rred must hold 4 ×
	 * rows × columns floats.
	 */
	public void mentalColors(float[] a,float[] b,float[] c,float[] d,int rows,int columns,int colorSchemeMental,float glalpha, float[] rred,int limit,int difficulty,boolean random) {
		// limit must be at least 2. With limit2 equal to 0, the integer remainder at the end of
		// each cell throws ArithmeticException.
		int limit2 = limit/2;

		if(random){
			if(changeColors){
				colorschemeMental = randomMental();
			}
		}else{
			colorschemeMental=colorSchemeMental;
		}
		// toggel drives patterns 5 and 7 and keeps counting across the whole grid, not per row.
		int count=0,countColors=0,toggel=0;
		// The row and column counters are floats, so the i % 2 and j % n tests use float
		// remainders, which are exact for these whole-number values.
		float i;
		float j;
		// counts every cell; countColors advances on every second cell and wraps at limit/2
		int cellCounter = 0;    
		for (i = 0; i < rows; i++) {
			for (j = 0; j < columns; j++) {
				// Patterns 0 to 4, 6 and 7 write a cell only while countColors is below
				// difficulty; other cells keep what rred held before. With limit 10 and difficulty
				// 3, countColors runs 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0 and so on, so pattern 0
				// gives the first six cells a, a, b, b, a, a and leaves the next four unchanged.
				if( colorschemeMental==0){
					if(countColors%2==0){
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if(countColors<difficulty){
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}			
				}else if( colorschemeMental==1){
					if(countColors%2==0){
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if(countColors<difficulty){
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==2){
					if(countColors%2==0){
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if(countColors<difficulty){
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==3){
					if(countColors%3==0){
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}else if(countColors%3==1){ 
						if(countColors<difficulty){
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}else {
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==4){
					if(countColors%3==0){
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}else if(countColors%3==1){ 
						if(countColors<difficulty){
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}else {
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==5){
					// toggel advances once per cell and once more where countColors % 3 is 0. The
					// two increments keep its parity, so those cells repeat the previous cell's
					// color. This pattern ignores difficulty.
					if(countColors%3==0){
						toggel++;
					}
					toggel++;
					if(toggel%2==0){
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					}else{
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;					
					}
				}else if( colorschemeMental==6){
					if(countColors%2==0){
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if(countColors<difficulty){
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==7){
					// toggel advances on each cell whose countColors % 3 is 0, and its value mod 3
					// picks a, b or a.
					if(countColors%3==0){
						toggel++;
					}
					if(toggel%3==0){
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					} else if(toggel%3==1){
						if(countColors<difficulty){
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					} else{
						if(countColors<difficulty){
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==8){
					// Patterns 8 and 9, like 28, fill every cell with a regardless of the
					// counters.
					rred[count] = a[0];
					rred[count + 1] = a[1];
					rred[count + 2] = a[2];
					rred[count + 3] = glalpha;				
				}else if( colorschemeMental==9){
					rred[count] = a[0];
					rred[count + 1] = a[1];
					rred[count + 2] = a[2];
					rred[count + 3] = glalpha;				
				}else if( colorschemeMental==10){
					if (countColors % 2 == 0) {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else {
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					}				
				}else if( colorschemeMental==11){
					if (countColors % 3 == 0) {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else if (countColors % 3 == 1) {
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					} else {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					}
				}else if( colorschemeMental==12){
					// Four-color stripes whose odd rows use the order c, a, d, b.
					if (i % 2 == 0) {
						if (j % 4 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 2) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 3) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 4 == 0) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 1) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 2) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 3) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==13){
					if (i % 2 == 0) {
						if (j % 4 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 2) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 3) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 4 == 0) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 1) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 2) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else if (j % 4 == 3) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==14){
					if (i % 2 == 0) {
						if (j % 5 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 5 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else if (j % 5 == 2) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 5 == 3) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 5 == 0) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						} else if (j % 5 == 1) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 5 == 2) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else if (j % 5 == 3) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==15){
					if (i % 2 == 0) {
						if (j % 3 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 3 == 0) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==16){
					if (i % 2 == 0) {
						if (j % 3 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 3 == 0) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==17){
					if (i % 2 == 0) {
						if (j % 3 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						}
						// In pattern 17, even rows with i % 5 == 2 (rows 2, 12, 22 and so on)
						// become solid d. Odd rows alternate c and b by column.
						if (i % 5 == 2) {
							rred[count] = d[0];
							rred[count + 1] = d[1];
							rred[count + 2] = d[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 2 == 0) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}				
				}else if( colorschemeMental==18){
					if (i % 2 == 0) {
						if (j % 2 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
						if (i % 5 == 2) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 2 == 0) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
						if (i % 5 == 2) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					}				
				}else if( colorschemeMental==19){
					// Patterns 19 and 20 are plain stripes: 19 alternates a and b by row and 20
					// alternates them by column.
					if (i % 2 == 0) {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else {
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					}
				}else if( colorschemeMental==20){
					if (j % 2 == 0) {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else {
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					}
				}else if( colorschemeMental==21){
					if (i % 2 == 0) {
						if (j % 2 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 2 == 0) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					}
				}else if( colorschemeMental==22){
					if (j % 3 == 0) {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else if (j % 3 == 1) {
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					} else {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					}
				}else if( colorschemeMental==23){
					if (j % 5 == 0) {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else if (j % 5 == 1) {
						rred[count] = b[0];
						rred[count + 1] = a[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					} else if (j % 5 == 2) {
						rred[count] = a[0];
						rred[count + 1] = b[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else if (j % 5 == 3) {
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					} else {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					}
				}else if( colorschemeMental==24){
					if (i % 2 == 0) {
						if (j % 3 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 3 == 0) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						}				
					}
				}else if( colorschemeMental==25){
					if (i % 2 == 0) {
						if (j % 3 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 3 == 0) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}				
					}
				}else if( colorschemeMental==26){
					if (i % 2 == 0) {
						if (j % 3 == 0) {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						}
					} else {
						if (j % 3 == 0) {
							rred[count] = c[0];
							rred[count + 1] = c[1];
							rred[count + 2] = c[2];
							rred[count + 3] = glalpha;
						} else if (j % 3 == 1) {
							rred[count] = b[0];
							rred[count + 1] = b[1];
							rred[count + 2] = b[2];
							rred[count + 3] = glalpha;
						} else {
							rred[count] = a[0];
							rred[count + 1] = a[1];
							rred[count + 2] = a[2];
							rred[count + 3] = glalpha;
						}				
					}
				}else if( colorschemeMental==27){
					if (j % 4 == 0) {
						rred[count] = a[0];
						rred[count + 1] = a[1];
						rred[count + 2] = a[2];
						rred[count + 3] = glalpha;
					} else if (j % 4 == 2) {
						rred[count] = b[0];
						rred[count + 1] = b[1];
						rred[count + 2] = b[2];
						rred[count + 3] = glalpha;
					} else if (j % 4 == 3) {
						rred[count] = c[0];
						rred[count + 1] = c[1];
						rred[count + 2] = c[2];
						rred[count + 3] = glalpha;
					} else {
						rred[count] = d[0];
						rred[count + 1] = d[1];
						rred[count + 2] = d[2];
						rred[count + 3] = glalpha;
					}
				}else if( colorschemeMental==28){
					rred[count] = a[0];
					rred[count + 1] = a[1];
					rred[count + 2] = a[2];
					rred[count + 3] = glalpha;				
				}

				count += 4;
				cellCounter+=1;
				if(cellCounter%2==0){
					countColors += 1;
				}
				// The counters are not reset at row ends, so the wrap keeps countColors between 0
				// and limit/2 − 1 across the whole grid.
				countColors = countColors%(limit2);
			}  
		}
	}

	/**
	 * Moves each shared factor one step of speed × 0.018 toward its current bound and reverses at
	 * the bound. The call that finds a factor at or past a bound only flips the direction. A red
	 * speed of 0.38 gives 0.00684 per call, so rising from 0.5 to 2 takes 220 calls. Every caller
	 * passes bounds of 0 and 2.
	 */
	private void changeColorsSlowly(float ir,float ig,float ib,float mxr, float mir,float mxg, float mig,float mxb,float mib) {
		float rate = 0.018f;
		ir = ir * rate;
		ig = ig * rate;
		ib = ib * rate;
		if (dirR1) {	
			if (redFactor < mxr) {	
				redFactor += ir;            
			} else {
				dirR1 = false;	
			}
		} else {
			if (redFactor > mir) {
				redFactor -= ir;
			} else {
				dirR1 = true;
			}
		}
		if (dirG1) {				
			if (greenFactor < mxg) {	
				greenFactor += ig;
			} else {
				dirG1 = false;
			}
		} else {
			if (greenFactor > mig) {
				greenFactor -= ig;
			} else {
				dirG1 = true;
			}
		}
		if (dirB1) {
			if(blueFactor < mxb) {
				blueFactor +=ib;
			} else {
				dirB1 = false;
			}
		} else {
			if (blueFactor > mib) {
				blueFactor -= ib;
			} else {
				dirB1 = true;
			}
		}
	}

	/**
	 * Same sum as magnitudeInPartOfSpectrum, for an interleaved double array. The result is
	 * rounded through float, and a zero result, including one from a null array, becomes 0.7.
	 */
	private double magnitudeInPartOfSpectrumMic(double[] fftData, int i, int j) {
		double magnitude = 0;
		if (fftData != null) {
			for (int t = i; t <= j; t++)
				magnitude += fftData[t * 2] * fftData[t * 2]
						+ fftData[t * 2 + 1] * fftData[t * 2 + 1];
			magnitude = (float) Math.sqrt(magnitude);
		}
		if(magnitude==0){
			magnitude=0.7f;
		}
		return magnitude;
	}


	/**
	 * Blue grows with the band, and red and green grow with its complement, each scaled by a
	 * drifting factor in about [0, 2]. With a factor of 2 and a band value of 0.3, red would be
	 * 1.4 before adjust clamps it to 1.
	 */
	private void slowly(int i) {
		changeColorsSlowly(0.38f, 0.47f, 0.63f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		blue=blueFactor*normalizers[i] * rms[i];
		green=greenFactor*(1.0f - normalizers[i]*rms[i]);
		red=redFactor*(1.0f - normalizers[i]*rms[i]);
		adjust();
	}

	/**
	 * Blue stays full. Red and green start at 0.3 and rise by up to 0.7 × factor with the band's
	 * complement.
	 */
	private void slowly2(int i) {
		changeColorsSlowly(0.59f, 0.43f, 0.33f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		blue=1f;
		green=0.3f+greenFactor*(0.7f)*(1.0f-normalizers[i]*rms[i]);
		red=0.3f+redFactor*(0.7f)*(1.0f - normalizers[i]*rms[i]);
		adjust();
	}
	/**
	 * The staticColor blend is built in, so adjustColors is not called. Green has no factor and
	 * follows the band's complement directly.
	 */
	private void slowlyBlue(int i) {
		changeColorsSlowly(0.59f, 0.43f, 0.33f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		blue=staticColor+(1.0f-staticColor)*blueFactor*normalizers[i] * rms[i];
		green=staticColor + (1.0f-staticColor)*(1.0f - normalizers[i]*rms[i]);
		red=staticColor + (1.0f-staticColor)*redFactor*(1.0f - normalizers[i]*rms[i]);
		adjust();
	}
	/**
	 * blueFactor and the band drive green, while blue follows the band's complement with no
	 * factor.
	 */
	private void slowlyGreen(int i) {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		green=staticColor+(1.0f-staticColor)*blueFactor*normalizers[i] * rms[i];		
		blue=staticColor + (1.0f-staticColor)*(1.0f - normalizers[i]*rms[i]);
		red=staticColor + (1.0f-staticColor)*redFactor*(1.0f - normalizers[i]*rms[i]);
		adjust();
	}
	/**
	 * Red follows the band through blueFactor, green follows the complement through redFactor, and
	 * blue follows the complement with no factor.
	 */
	private void slowlyRed(int i) {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor+(1.0f-staticColor)*blueFactor*normalizers[i] * rms[i];
		blue=staticColor + (1.0f-staticColor)*(1.0f - normalizers[i]*rms[i]);
		green=staticColor + (1.0f-staticColor)*redFactor*(1.0f - normalizers[i]*rms[i]);
		adjust();
	}
	/**
	 * Like slowlyRed, except that blue is fixed at 0.5 before the blend.
	 */
	private void pulsingRed(int i) {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor+(1.0f-staticColor)*blueFactor*normalizers[i] * rms[i];
		blue=staticColor + (1.0f-staticColor)*(0.5f);
		green=staticColor + (1.0f-staticColor)*redFactor*(1.0f - normalizers[i]*rms[i]);
		adjust();
	}
	/**
	 * Red is fixed at 0.5 before the blend. Blue follows the band through blueFactor, and green
	 * follows the complement through redFactor.
	 */
	private void slowly7(int i) {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor + (1.0f-staticColor)*0.5f;
		blue=staticColor+(1.0f-staticColor)*blueFactor*normalizers[i] * rms[i];
		green=staticColor+(1.0f-staticColor)*redFactor*(1.0f - normalizers[i]*rms[i]);
		adjust();
	}
	private void redAndBlue(int i) {
		changeColorsSlowly(0.49f, 0.63f, 0.43f, 2.0f,0.0f, 2.0f, 0.0f, 2.0f, 0.0f);
		red=staticColor + (1.0f-staticColor)*redFactor*(1.0f -(normalizers[i] * rms[i]));
		blue=staticColor+(1.0f-staticColor)*blueFactor*normalizers[i] * rms[i];
		green=staticColor + (1.0f-staticColor)*(0.5f);
		adjust();

	}

	public int getEqualizerSteps() {

		return equalizerSteps;
	}
}
