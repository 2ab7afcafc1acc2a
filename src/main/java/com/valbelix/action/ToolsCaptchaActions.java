/*
 * Serves a captcha as a JPEG image written directly into the servlet response and keeps its text
 * in the session under "captcha". Properties from the main configuration override the captcha's
 * rotation range, width, height and letter count, and the captcha's current values are passed as
 * the defaults to the StringTools converters. The text is generated first, then drawn into a
 * BufferedImage, encoded at full quality, and finally stored in the session.
 */
package com.valbelix.action;

import com.activeidea.utils.StringTools;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.valbelix.core.action.base.WaPageActions;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.tools.Captcha;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ToolsCaptchaActions extends WaPageActions {
    public ToolsCaptchaActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
        super(req, resp);
    }

    public String executeDisplayCaptcha() throws IOException {
        // Quality uses the encoder's 0 to 1 scale, so 1 asks for the highest quality and the least
        // compression.
        final int imageQuality = 1; // 0-1
        Captcha captcha = new Captcha(waParam);

        captcha.setRotationRange(StringTools.toDouble(config.getProperty("captcha.rotationRange"), captcha.getRotationRange()));
        captcha.setWidth(StringTools.toInt(config.getProperty("captcha.width"), captcha.getWidth()));
        captcha.setHeight(StringTools.toInt(config.getProperty("captcha.height"), captcha.getHeight()));
        captcha.setNbrOfRandomLetters(StringTools.toInt(config.getProperty("captcha.nbrOfRandomLetters"), captcha.getNbrOfRandomLetters()));
        // The same string is drawn into the image and later stored in the session, so the image
        // and the stored value always match.
        String str = captcha.generateCaptcha();
        BufferedImage bi = captcha.createCaptchaBufferedImage(str);
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(resp.getOutputStream());
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
        // The second argument is the encoder's force-baseline flag, left false here.
        param.setQuality(imageQuality, false);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(bi);
        // The session value is set only after encoding returns; if writing the image throws
        // IOException, the session keeps whatever captcha text it had before.
        session.setAttribute("captcha", str);
        return AR_NONE;
    }
}
