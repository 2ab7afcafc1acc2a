package com.valbelix.core.tools;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to generate an image and word which can be displayed and given to the user to recognize.
 * The goal is to verify wheter the user is a human or a bot before accept the connection in cases like:
 * Forum access, user registration etc etc etc... Words are generated with the method generateCaptcha.
 * Images containing that word are generated with the method createCaptchaBufferedImage.
 * 
 */
public class Captcha {

	/**
	 * All settings are static, so a value set through one instance's constructor or a setter
	 * changes every Captcha in the JVM.
	 */
	private static int nbrOfRandomLetters = 5;  //number of characters to generate
	private static int width = 150;
	private static int height = 80;
	private static Color backgroundColor = java.awt.Color.BLUE;
	private static Color borderColor = java.awt.Color.black;
	private static Color textColor = java.awt.Color.white;
	private static Color circleColor = new Color(160, 160, 160);
	private static int fontSize = 24;
	private static Font textFont = new Font("Arial", Font.PLAIN, fontSize);
	private static int circlesToDraw = 8;
	private static float horizMargin = 20.0f;
	private static double rotationRange = 3.0;
	private static String elegibleChars = "ABCDEFGHJKLMPQRSTUVWXY2345689"; //leaves out easily confused characters
	private static final SecureRandom secureRandom = new SecureRandom();
	
	/**
	 * Keys missing from this list are ignored by the map constructor.
	 */
	private static final String[] paramMapKeys = {"cpt_nbrOfRandomLetters", "cpt_width", "cpt_height", "cpt_backgroundColor",
													"cpt_borderColor", "cpt_textColor", "cpt_circleColor", "cpt_fontSize",
													"cpt_textFont", "cpt_circlesToDraw", "cpt_horizMargin", "cpt_rotationRange"};
	
	public Captcha() {
		
	}
	
	/**
	 * A value that does not parse throws NumberFormatException from Integer.parseInt or
	 * Color.decode and stops the loop, leaving earlier entries applied.
	 */
	public Captcha(Map<String, String> paramMap) {
		Iterator<Map.Entry<String, String>> it = paramMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			String key = pairs.getKey();
			String value = pairs.getValue();
			
			if(doesParamExist(key)) {
				setCaptchaParam(key, value);
			}
		}
	}
	
	/**
	 * cpt_textFont and cpt_fontSize each rebuild the font, so both apply whatever the map's order.
	 */
	private void setCaptchaParam(String paramName, String paramValue) {
		if(paramName.equals("cpt_width")) {
			setWidth(Integer.parseInt(paramValue));
		}else if(paramName.equals("cpt_height")) {
			setHeight(Integer.parseInt(paramValue));
		}else if(paramName.equals("cpt_backgroundColor")) {
			setBackgroundColor(Color.decode(paramValue));
		}else if(paramName.equals("cpt_borderColor")) {
			setBorderColor(Color.decode(paramValue));
		}else if(paramName.equals("cpt_textColor")) {
			setTextColor(Color.decode(paramValue));
		}else if(paramName.equals("cpt_circleColor")) {
			setCircleColor(Color.decode(paramValue));
		}else if(paramName.equals("cpt_fontSize")) {
			setFontSize(Integer.parseInt(paramValue));
			setTextFont(textFont.deriveFont((float) fontSize));
		}else if(paramName.equals("cpt_textFont")) {
			setTextFont(new Font(paramValue, Font.PLAIN, fontSize));
		}else if(paramName.equals("cpt_circlesToDraw")) {
			setCirclesToDraw(Integer.parseInt(paramValue));
		}else if(paramName.equals("cpt_nbrOfRandomLetters")) {
			setNbrOfRandomLetters(Integer.parseInt(paramValue));
		}else if(paramName.equals("cpt_rotationRange")) {
			setRotationRange(Double.parseDouble(paramValue));
		}else if(paramName.equals("cpt_horizMargin")) {
			setHorizMargin(Float.parseFloat(paramValue));
		}
	}
	
	private boolean doesParamExist(String paramName) {
		for(int i = 0; i < paramMapKeys.length; i++) {
			if(paramMapKeys[i].equals(paramName)) {
				return (true);
			}
		}
		
		return (false);
	}
	
	/**
	 * Word of the Captcha to be generated
	 * @return the Captcha word to be displayed
	 */
	public String generateCaptcha() {
		StringBuffer captcha = new StringBuffer();
		for(int i = 0; i < nbrOfRandomLetters; i++) {
			captcha.append(getRandomChar());
		}
		
		return captcha.toString();
	}
	
	/**
	 * Used internaly by the method generateCaptcha
	 * @return one char from the elegibleChars set
	 */
	public char getRandomChar() {
        // every character has the same chance
        int randomIndex = secureRandom.nextInt(elegibleChars.length());
        return elegibleChars.charAt(randomIndex);
    }
	
	/**
	 * Creates an instance of BufferedImage which will contain the image to present
	 * @param captchaValue the Captcha word to be printed to this image
	 * @return BufferedImage which contains the image
	 */
	public BufferedImage createCaptchaBufferedImage(String captchaValue) {
		//Create a BufferedImage Object
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		//Grab a graphics object from the image so we can do some drawing on it
		Graphics2D g = (Graphics2D) bufferedImage.getGraphics();
		
		//Fill the background with a solid background color
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		
		//Generate some randomly placed and sized circles
		g.setColor(circleColor);
		for(int i = 0; i < circlesToDraw; i++) {
			// Radius is between 0 and height/2, 0 to 39 for the default height of 80.
			int radius = (int) (Math.random() * height / 2.0);
			// Subtracting the radius lets circles start left of or above the image, so some are
			// only partly visible.
			int cx = (int) (Math.random() * width - radius);
			int cy = (int) (Math.random() * height - radius);
			g.drawOval(cx, cy, radius*2, radius*2);
		}
		
		//Set the text font and color
		g.setColor(textColor);
		g.setFont(textFont);
		
		//Find out how much space we get for each of the characters in the captcha
		FontMetrics fontMetrics = g.getFontMetrics();
		int maxAdvance = fontMetrics.getMaxAdvance();
		int fontHeight = fontMetrics.getHeight();
		char[] chars = captchaValue.toCharArray();
		int charsToPrint = chars.length;
		float spaceForLetters = -horizMargin * 2 + width;
		// Letters are spread so the first centre sits on the left margin and the last on the
		// right: with width 150 and margin 20, 110 / 4 = 27.5 pixels apart for 5 letters. A
		// one-letter word gives division by zero, infinity or NaN, and an empty word draws
		// nothing.
		float spacePerChar = spaceForLetters / (charsToPrint - 1.0f);
		
		// For each character
		StringBuffer finalString = new StringBuffer();
		for(int i = 0; i < charsToPrint; i++) {
			char characterToShow = chars[i];
			finalString.append(characterToShow);
			
			// determine where to draw the character
			int charWidth = fontMetrics.charWidth(characterToShow);
			// The square tile is as large as the widest glyph or the line height, whichever is
			// greater, so the letter keeps room when rotated.
			int charDim = Math.max(maxAdvance, fontHeight);
			int halfCharDim = charDim / 2;
			
			// create a character image, mostly so we can rotate every character a bit differently to make it harder for bots
			BufferedImage charImage = new BufferedImage(charDim, charDim, BufferedImage.TYPE_INT_ARGB);
			Graphics2D charGraphics = charImage.createGraphics();
			// Translating to the tile centre, rotating, and translating back turns the letter
			// about its centre rather than the top-left corner.
			charGraphics.translate(halfCharDim, halfCharDim);
			// The angle is in radians and lies between -rotationRange/2 and +rotationRange/2,
			// about -1.5 to +1.5 with the default of 3.0.
			double angle = (Math.random() - 0.5) * rotationRange;
			charGraphics.transform(AffineTransform.getRotateInstance(angle));
			charGraphics.translate(-halfCharDim, -halfCharDim);
			charGraphics.setColor(textColor);
			charGraphics.setFont(textFont);
			
			int charX = (int) (0.5 * charDim - 0.5 * charWidth);
			// Places the baseline so the ascent is centred vertically in the tile.
			charGraphics.drawString("" + characterToShow, charX, ((charDim - fontMetrics.getAscent()) / 2 + fontMetrics.getAscent()));
			
			// Subtracting half the tile puts the letter's centre, not its left edge, at the
			// computed position.
			float x = horizMargin + spacePerChar * (i) - charDim / 2.0f;
			int y = (height - charDim) / 2;
			
			g.drawImage(charImage, (int) x, y, charDim, charDim, null, null);
			charGraphics.dispose();
		}
		
		//Finally, a border around the edge
		g.setColor(borderColor);
		// The border is drawn last so neither the circles nor the letters cover it. The width - 1
		// and height - 1 keep its right and bottom edges inside the image.
		g.drawRect(0, 0, width - 1, height - 1);
		g.dispose();
		
		return bufferedImage;
	}

	public static int getWidth() {
		return width;
	}

	public static void setWidth(int width) {
		Captcha.width = width;
	}

	public static int getHeight() {
		return height;
	}

	public static void setHeight(int height) {
		Captcha.height = height;
	}

	public static Color getBackgroundColor() {
		return backgroundColor;
	}

	public static void setBackgroundColor(Color backgroundColor) {
		Captcha.backgroundColor = backgroundColor;
	}

	public static Color getBorderColor() {
		return borderColor;
	}

	public static void setBorderColor(Color borderColor) {
		Captcha.borderColor = borderColor;
	}

	public static Color getTextColor() {
		return textColor;
	}

	public static void setTextColor(Color textColor) {
		Captcha.textColor = textColor;
	}

	public static Color getCircleColor() {
		return circleColor;
	}

	public static void setCircleColor(Color circleColor) {
		Captcha.circleColor = circleColor;
	}

	public static Font getTextFont() {
		return textFont;
	}

	public static void setTextFont(Font textFont) {
		Captcha.textFont = textFont;
	}

	public static int getCirclesToDraw() {
		return circlesToDraw;
	}

	public static void setCirclesToDraw(int circlesToDraw) {
		Captcha.circlesToDraw = circlesToDraw;
	}

	public static float getHorizMargin() {
		return horizMargin;
	}

	public static void setHorizMargin(float horizMargin) {
		Captcha.horizMargin = horizMargin;
	}

	public static double getRotationRange() {
		return rotationRange;
	}

	public static void setRotationRange(double rotationRange) {
		Captcha.rotationRange = rotationRange;
	}

	public static int getNbrOfRandomLetters() {
		return nbrOfRandomLetters;
	}

	public static void setNbrOfRandomLetters(int nbrOfRandomLetters) {
		Captcha.nbrOfRandomLetters = nbrOfRandomLetters;
	}

	public static String getElegibleChars() {
		return elegibleChars;
	}

	public static void setElegibleChars(String elegibleChars) {
		Captcha.elegibleChars = elegibleChars;
	}

	public static int getFontSize() {
		return fontSize;
	}

	public static void setFontSize(int fontSize) {
		Captcha.fontSize = fontSize;
	}
}
