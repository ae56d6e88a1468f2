/*
 * Describes the fixed-host compute API to jclouds: its id, name, views, endpoint and credential
 * labels, version, default properties, documentation URI, context type and Guice modules. The
 * protected no-argument constructor fills every field with fixed-host defaults, including
 * FixedComputeServiceContext as the only view and FixedComputeServiceContextModule as the only
 * default module. The inner Builder collects the same values through chained setters. Its build()
 * hands the Builder to a constructor that forwards to the full constructor, where every value is
 * null-checked again. toBuilder() goes the other way, copying an instance back into a new Builder.
 */
package com.aerospike.cirya.jclouds.fixed;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.TypeToken;
import com.google.inject.Module;

import java.net.URI;
import java.util.Properties;
import java.util.Set;

import org.jclouds.Constants;
import org.jclouds.Context;
import org.jclouds.View;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.apis.internal.BaseApiMetadata;
import org.jclouds.reflect.Reflection2;

public class FixedApiMetadata implements ApiMetadata {
	private final String id;
	private final String name;
	private final Set<TypeToken<? extends View>> views;
	private final String endpointName;
	private final String identityName;
	/**
	 * Optional fields hold absent rather than null when unset; the full constructor still rejects
	 * a null Optional wrapper itself.
	 */
	private final Optional<String> credentialName;
	private final String version;
	private final Optional<String> buildVersion;
	private final Optional<String> defaultEndpoint;
	private final Optional<String> defaultIdentity;
	private final Optional<String> defaultCredential;
	/**
	 * Stored as passed and not copied, so getDefaultProperties returns the very object the caller
	 * supplied.
	 */
	private final Properties defaultProperties;
	private final URI documentation;
	private final TypeToken<? extends Context> context;
	private final Set<Class<? extends Module>> defaultModules;

	/**
	 * Builds a new Properties on every call with connection, timeout, thread and payload settings
	 * for jclouds, so callers may change the result freely.
	 */
	public static Properties defaultProperties() {
		Properties props = new Properties();
		// One count drives four settings: user threads, scheduler threads, connection reuse and
		// parallel deletes. numUserThreads + "" turns 100 into the string "100" that Properties
		// needs.
		int numUserThreads = 100;
		props.setProperty(Constants.PROPERTY_ISO3166_CODES, "");
		props.setProperty(Constants.PROPERTY_MAX_CONNECTIONS_PER_CONTEXT, "20");
		props.setProperty(Constants.PROPERTY_MAX_CONNECTIONS_PER_HOST, "0");
		// jclouds reads these timeouts in milliseconds, so 60000 is one minute of socket read wait
		// and 300000 is five minutes to connect.
		props.setProperty(Constants.PROPERTY_SO_TIMEOUT, "60000");
		props.setProperty(Constants.PROPERTY_CONNECTION_TIMEOUT, "300000");
		props.setProperty(Constants.PROPERTY_USER_THREADS, numUserThreads + "");
		props.setProperty(Constants.PROPERTY_SCHEDULER_THREADS, numUserThreads + "");
		props.setProperty(Constants.PROPERTY_MAX_CONNECTION_REUSE, numUserThreads + "");
		props.setProperty(Constants.PROPERTY_MAX_SESSION_FAILURES, "2");
		props.setProperty(Constants.PROPERTY_SESSION_INTERVAL, "60");
		props.setProperty(Constants.PROPERTY_PRETTY_PRINT_PAYLOADS, "true");
		props.setProperty(Constants.PROPERTY_STRIP_EXPECT_HEADER, "false");
		props.setProperty(Constants.PROPERTY_MAX_PARALLEL_DELETES, numUserThreads + "");
		return props;
	}

	/**
	 * Non-static inner class, so each Builder needs an enclosing FixedApiMetadata instance, which
	 * toBuilder() supplies. identityName starts null and no default sets it, so build() throws
	 * NullPointerException unless identityName(...) or fromApiMetadata(...) runs first.
	 */
	public class Builder implements ApiMetadata.Builder<Builder> {
		private String id;
		private String name;
		private Set<TypeToken<? extends View>> views = ImmutableSet.of();
		private String endpointName = "https endpoint";
		private String identityName;
		private Optional<String> credentialName = Optional.absent();
		private String version = "";
		private Optional<String> buildVersion = Optional.of("");
		private Optional<String> defaultEndpoint = Optional.absent();
		private Optional<String> defaultIdentity = Optional.absent();
		private Optional<String> defaultCredential = Optional.absent();
		private Properties defaultProperties = BaseApiMetadata.defaultProperties();
		private URI documentation;
		private TypeToken<? extends Context> context = Reflection2.typeToken(Context.class);
		private Set<Class<? extends Module>> defaultModules = ImmutableSet.of();

		/**
		 * Sets id, name, documentation URI, default endpoint, version and default properties.
		 * Unlike the no-argument FixedApiMetadata constructor, the default endpoint here is
		 * present, while views and modules stay empty.
		 */
		protected Builder() {
			id("fixed").name("Fixed").documentation(URI.create("http://localhost/api"))
					.defaultEndpoint("http://localhost/api").version("criya-1.0").defaultProperties(BaseApiMetadata.defaultProperties());
		}
		
		@SuppressWarnings("unchecked")
		protected Builder self() {
			return this ;
		}
		
		@Override
		public Builder id(String id) {
			this.id = checkNotNull(id, "id");
			return self();
		}

		@Override
		public Builder name(String name) {
			this.name = checkNotNull(name, "name");
			return self();
		}

		@Override
		public Builder view(Class<? extends View> view) {
			return view(Reflection2.typeToken(checkNotNull(view, "view")));
		}

		@Override
		public Builder view(TypeToken<? extends View> view) {
			return views(ImmutableSet.of(checkNotNull(view, "view")));
		}

		@Override
		public Builder views(Set<TypeToken<? extends View>> views) {
			// ImmutableSet.copyOf takes a snapshot, so later edits to the caller's set have no
			// effect on the builder.
			this.views = ImmutableSet.copyOf(checkNotNull(views, "views"));
			return self();
		}

		@Override
		public Builder endpointName(String endpointName) {
			this.endpointName = checkNotNull(endpointName, "endpointName");
			return self();
		}

		@Override
		public Builder identityName(String identityName) {
			this.identityName = checkNotNull(identityName, "identityName");
			return self();
		}

		@Override
		public Builder credentialName(String credentialName) {
			this.credentialName = Optional.fromNullable(credentialName);
			return self();
		}

		@Override
		public Builder version(String version) {
			this.version = checkNotNull(version, "version");
			return self();
		}

		@Override
		public Builder buildVersion(String buildVersion) {
			this.buildVersion = Optional.fromNullable(buildVersion);
			return self();
		}

		@Override
		public Builder defaultEndpoint(String defaultEndpoint) {
			this.defaultEndpoint = Optional.fromNullable(defaultEndpoint);
			return self();
		}

		@Override
		public Builder defaultIdentity(String defaultIdentity) {
			this.defaultIdentity = Optional.fromNullable(defaultIdentity);
			return self();
		}

		@Override
		public Builder defaultCredential(String defaultCredential) {
			this.defaultCredential = Optional.fromNullable(defaultCredential);
			return self();
		}

		@Override
		public Builder defaultProperties(Properties defaultProperties) {
			this.defaultProperties = checkNotNull(defaultProperties, "defaultProperties");
			return self();
		}

		@Override
		public Builder documentation(URI documentation) {
			this.documentation = checkNotNull(documentation, "documentation");
			return self();
		}

		@Override
		public Builder context(TypeToken<? extends Context> context) {
			this.context = checkNotNull(context, "context");
			return self();
		}

		@Override
		public Builder defaultModule(Class<? extends Module> defaultModule) {
			return defaultModules(ImmutableSet.<Class<? extends Module>>of(checkNotNull(defaultModule, "defaultModule")));
		}

		@Override
		public Builder defaultModules(Set<Class<? extends Module>> defaultModules) {
			this.defaultModules = ImmutableSet.copyOf(checkNotNull(defaultModules, "defaultModules"));
			return self();
		}

		@Override
		public Builder fromApiMetadata(ApiMetadata in) {
			return this.id(in.getId())
					.views(in.getViews())
					.name(in.getName())
					.endpointName(in.getEndpointName())
					.identityName(in.getIdentityName())
					.credentialName(in.getCredentialName().orNull())
					.version(in.getVersion())
					.buildVersion(in.getBuildVersion().orNull())
					.defaultEndpoint(in.getDefaultEndpoint().orNull())
					.defaultIdentity(in.getDefaultIdentity().orNull())
					.defaultCredential(in.getDefaultCredential().orNull())
					.defaultProperties(in.getDefaultProperties())
					.documentation(in.getDocumentation())
					.context(in.getContext())
					.defaultModules(in.getDefaultModules());
		}
		
		@Override
		public FixedApiMetadata build() {
			return new FixedApiMetadata(this);
		}
	}
	
	/**
	 * Fills every field directly. identityName is the empty string rather than null, so the null
	 * check passes, and defaultEndpoint is absent.
	 */
	protected FixedApiMetadata() {
		id = "fixed";
		name = "Fixed";
		views = ImmutableSet.<TypeToken<? extends  View>>of(Reflection2.typeToken(FixedComputeServiceContext.class));
		endpointName = "https endpoint";
		identityName = "";
		credentialName = Optional.absent();
		version = "criya-1.0";
		buildVersion = Optional.of("");
		defaultEndpoint = Optional.absent();
		defaultIdentity = Optional.absent();
		defaultCredential = Optional.absent();
		defaultProperties = BaseApiMetadata.defaultProperties();
		documentation = URI.create("http://localhost/api");
		context = Reflection2.typeToken(Context.class);
		defaultModules = ImmutableSet.<Class<? extends Module>>of(FixedComputeServiceContextModule.class);
	}
	
	protected FixedApiMetadata(Builder builder) {
		// Reads the builder's fields once, so later builder changes do not reach the built
		// instance, except through the Properties object, which both share.
		this(builder.id, builder.name, builder.views, builder.endpointName,
				builder.identityName, builder.credentialName, builder.version,
				builder.buildVersion, builder.defaultEndpoint,
				builder.defaultIdentity, builder.defaultCredential,
				builder.defaultProperties, builder.documentation, builder.context,
				builder.defaultModules);
	}

	protected FixedApiMetadata(String id, String name,
			Set<TypeToken<? extends View>> views, 
			String endpointName, 
			String identityName,
			Optional<String> credentialName,
			String version, Optional<String> buildVersion,
			Optional<String> defaultEndpoint, 
			Optional<String> defaultIdentity,
			Optional<String> defaultCredential, Properties defaultProperties,
			URI documentation,
			TypeToken<? extends Context> context,
			Set<Class<? extends Module>> defaultModules) {
		// Every argument, including each Optional wrapper, must be non-null; the first null stops
		// construction with a NullPointerException naming that parameter.
		this.id = checkNotNull(id, "id");
		this.name = checkNotNull(name, "name");
		// Both sets are copied into ImmutableSet, so the getters return sets that cannot be
		// modified.
		this.views = ImmutableSet.copyOf(checkNotNull(views, "views"));
		this.endpointName = checkNotNull(endpointName, "endpointName");
		this.identityName = checkNotNull(identityName, "identityName");
		this.credentialName = checkNotNull(credentialName, "credentialName");
		this.version = checkNotNull(version, "version");
		this.buildVersion = checkNotNull(buildVersion, "buildVersion");
		this.defaultEndpoint = checkNotNull(defaultEndpoint, "defaultEndpoint");
		this.defaultIdentity = checkNotNull(defaultIdentity, "defaultIdentity");
		this.defaultCredential = checkNotNull(defaultCredential,
				"defaultCredential");
		this.defaultProperties = checkNotNull(defaultProperties,
				"defaultProperties");
		this.documentation = checkNotNull(documentation, "documentation");
		this.context = checkNotNull(context, "context");
		this.defaultModules = ImmutableSet.copyOf(checkNotNull(defaultModules, "defaultModules"));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof ApiMetadata))
			return false;
		ApiMetadata that = ApiMetadata.class.cast(o);
		return Objects.equal(this.getId(), that.getId())
				&& Objects.equal(this.getName(), that.getName())
				&& Objects.equal(this.getViews(), that.getViews());
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal objects get equal hash codes.
		return Objects.hashCode(getId(), getName(), getViews());
	}

	@Override
	public String toString() {
		return string().toString();
	}

	/**
	 * Gives toString an empty class label and lists only id, name, views, endpointName,
	 * identityName, credentialName and documentation. Optional fields print in Guava's form, such
	 * as Optional.absent().
	 */
	protected MoreObjects.ToStringHelper string() {
		return MoreObjects.toStringHelper("").add("id", getId()).add("name", getName())
				.add("views", getViews()).add("endpointName", getEndpointName())
				.add("identityName", getIdentityName())
				.add("credentialName", getCredentialName())
				.add("documentation", getDocumentation());
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public Set<TypeToken<? extends View>> getViews() {
		return this.views;
	}

	public String getEndpointName() {
		return this.endpointName;
	}

	public String getIdentityName() {
		return this.identityName;
	}

	public Optional<String> getCredentialName() {
		return this.credentialName;
	}

	public String getVersion() {
		return this.version;
	}

	public Optional<String> getBuildVersion() {
		return this.buildVersion;
	}

	public Optional<String> getDefaultEndpoint() {
		return this.defaultEndpoint;
	}

	public Optional<String> getDefaultIdentity() {
		return this.defaultIdentity;
	}

	public Optional<String> getDefaultCredential() {
		return this.defaultCredential;
	}

	public Properties getDefaultProperties() {
		return this.defaultProperties;
	}

	public URI getDocumentation() {
		return this.documentation;
	}

	public TypeToken<? extends Context> getContext() {
		return this.context;
	}

	public Set<Class<? extends Module>> getDefaultModules() {
		return this.defaultModules;
	}
	
	public Builder toBuilder() {
		// Starts from the Builder's defaults and then overwrites every field from this instance,
		// so building it yields an equal copy.
		return new Builder().fromApiMetadata(this);
	}
}
