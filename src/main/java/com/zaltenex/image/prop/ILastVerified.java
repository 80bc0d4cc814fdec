package com.zaltenex.image.prop;

import com.zaltenex.image.LastVerified;

/**
 * An image definition that remembers what the last verification found about its image file.
 */
public interface ILastVerified {
	LastVerified getLastVerified();
}
