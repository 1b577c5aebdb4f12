package org.eltenix.filebox.dloader.engine;

import org.eltenix.filebox.dloader.engine.protocols.DefaultProtocol;
import org.eltenix.filebox.dloader.engine.protocols.RapidShareProtocol;

/**
 * This class is a factory (design pattern) to obtain an Protocol
 * according to the download link given
 */
public class ProtocolFactory {

    /**
     * The specific check runs first, so its URLs are not taken by DefaultProtocol. null is
     * returned when neither matches.
     */
    public static Protocol getProtocol(String url) {
        if (RapidShareProtocol.matches(url)) {
            return new RapidShareProtocol();
        } else if (DefaultProtocol.matches(url)) {
            return new DefaultProtocol();
        }
        return null;
    }
}
