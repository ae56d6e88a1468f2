/*
 * A JAX-RS message body provider that reads and writes entities through Jackson for any media
 * type, honoring both Jackson and JAXB annotations. Unlike its base provider, it also handles
 * String bodies.
 */
package com.aerospike.cirya.client.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.cfg.Annotations;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJsonProvider;

@Provider
@Consumes({MediaType.WILDCARD})
@Produces({MediaType.WILDCARD})
public class CiryaJacksonJaxbJsonProvider extends JacksonJsonProvider {
	  // Order matters: the first entry is the primary annotation set, so Jackson annotations win
	  // over JAXB ones when both apply.
	  public static final Annotations[] DEFAULT_ANNOTATIONS = new Annotations[] { Annotations.JACKSON, Annotations.JAXB };

	    public CiryaJacksonJaxbJsonProvider() {
	        // A null mapper leaves the base provider to locate or create its own ObjectMapper.
	        this(null, DEFAULT_ANNOTATIONS);
	    }

	    public CiryaJacksonJaxbJsonProvider(Annotations... annotationsToUse) {
	        this(null, annotationsToUse);
	    }

	    public CiryaJacksonJaxbJsonProvider(ObjectMapper mapper, Annotations[] annotationsToUse) {
	        super(mapper, annotationsToUse);
	        // The base provider skips String by default so another provider writes it raw;
	        // removing it from that untouchable set makes String bodies go through Jackson as JSON
	        // values.
	        removeUntouchable(String.class);
	    }
}
