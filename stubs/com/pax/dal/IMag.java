// Stand-in for the PAX terminal's magnetic stripe reader.
package com.pax.dal;

import com.pax.dal.entity.TrackData;
import com.pax.dal.exceptions.MagDevException;

public interface IMag {
    void open() throws MagDevException;

    void close() throws MagDevException;

    void reset() throws MagDevException;

    boolean isSwiped() throws MagDevException;

    TrackData read() throws MagDevException;
}
