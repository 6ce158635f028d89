/*
 * Checks signed license certificates and returns their claims. A certificate passes only if its
 * algorithm label matches, its keyId maps to a key in trustedKeys, its URL-safe Base64 payload and
 * signature decode within size limits, the signature verifies under the schema 3 or schema 2
 * domain prefix, and the payload parses as strict JSON. verify then requires a schema 3
 * certificate for the caller's application version that is current by the clock. verifyForRenewal
 * accepts schema 2 or 3 and skips the clock and version checks. Every message, limit and prefix
 * comes from static tables that decodeString and decodeInt decode once and cache.
 */
package com.cytenor.project.license;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;

/**
 * After construction an instance does not change its key map, mapper or clock; all other state is
 * static and shared.
 */
public final class LicenseCertificateVerifier {

	/**
	 * These five constants are assigned once in the static block below, from the decoded tables.
	 */
	static final int codeA;
	static final int codeB;
	static final String codeName;
	static final int codeC;
	static final int codeD;

	// Domain prefixes signed ahead of the payload, one per signature schema.
	private static final byte[] SCHEMA_2_DOMAIN;
	private static final byte[] SCHEMA_3_DOMAIN;

	/**
	 * clockSkew is read as minutes and maxValidity as days, from two slots decoded in the static
	 * block; clockSkew lets issuedAt run slightly ahead of the local clock, while maxValidity caps
	 * the span from issuedAt to expiresAt.
	 */
	private static final Duration clockSkew;
	private static final Duration maxValidity;

	/**
	 * Looked up by the certificate's keyId; an id with no entry fails with UNTRUSTED_KEY before
	 * any decoding.
	 */
	private final Map<String, PublicKey> trustedKeys;
	private final ObjectMapper mapper;
	private final Clock clock;

	/**
	 * Static and shared by all instances; the static block sets it to 74, and setMode can change
	 * it later.
	 */
	private static int mode;

	/**
	 * The ENCODED arrays hold the raw table entries, and the DECODED arrays of the same lengths
	 * (46 and 7) cache results slot by slot; a null slot means not yet decoded.
	 */
	private static final String[] ENCODED_STRINGS;
	private static final String[] DECODED_STRINGS;
	private static final long[] ENCODED_INTS;
	private static final Integer[] DECODED_INTS;

	// Decodes the embedded string and number tables before any constant is read.
	static {
		try {
			// Each decode call below indexes the table arrays, so each pair is assigned before its
			// first decodeString or decodeInt call.
			setMode(74);
			final String[] strings = new String[46];
			final int stringCount = readStrings(strings, 0, "", 11, 94);
			// The second segment starts at the count the first returned, so both segments fill one
			// 46-slot array back to back.
			readStrings(strings, stringCount, "", 41, 123);
			ENCODED_STRINGS = strings;
			DECODED_STRINGS = new String[46];
			codeName = decodeString(21670, -8420);

			final long[] ints = new long[7];
			final int intCount = readLongs(ints, 0, "", 8071988172081663477L);
			readLongs(ints, intCount, "", 8071988172081663477L);
			ENCODED_INTS = ints;
			DECODED_INTS = new Integer[7];
			codeA = decodeInt(28433, 5590707136304376150L);
			codeB = decodeInt(23955, 1475224609597348819L);
			codeC = decodeInt(25806, 8044617152561308303L);
			codeD = decodeInt(6792, 41200011462352074L);

			// Decoded with its own key into a separate two-slot array; slot 0 feeds clockSkew and
			// slot 1 feeds maxValidity.
			final long[] durations = new long[2];
			readLongs(durations, 0, "", 2046332665292504594L);
			SCHEMA_2_DOMAIN = decodeString(21664, -18077).getBytes(StandardCharsets.US_ASCII);
			SCHEMA_3_DOMAIN = decodeString(21671, 5987).getBytes(StandardCharsets.US_ASCII);
			clockSkew = Duration.ofMinutes(durations[0]);
			maxValidity = Duration.ofDays(durations[1]);
		} catch (Throwable thrown) {
			// Any failure, checked ones included, escapes unchanged through rethrow, so class
			// initialization fails and the class cannot be used.
			throw rethrow(thrown);
		}
	}

	/**
	 * Uses the keys from TrustedLicenseKeys.load(), the strict mapper from createMapper and the
	 * UTC system clock; the package-private overload below takes all three, so another key set or
	 * a fixed clock can be supplied.
	 */
	public LicenseCertificateVerifier() {
		this(TrustedLicenseKeys.load(), createMapper(), Clock.systemUTC());
	}

	LicenseCertificateVerifier(Map<String, PublicKey> trustedKeys, ObjectMapper mapper, Clock clock) {
		// Map.copyOf gives an unmodifiable copy and rejects null keys and values, so later changes
		// to the caller's map have no effect here.
		this.trustedKeys = Map.copyOf(Objects.requireNonNull(trustedKeys, decodeString(21643, 19090)));
		this.mapper = Objects.requireNonNull(mapper, decodeString(21642, 4588));
		this.clock = Objects.requireNonNull(clock, decodeString(21641, -10173));
	}

	/**
	 * The two expected values are checked before the certificate. A bad caller argument therefore
	 * raises NullPointerException or IllegalArgumentException, while every check of the
	 * certificate itself raises LicenseValidationException with a reason.
	 */
	public LicenseClaims verify(LicenseCertificate certificate, String expectedInstallationKeyHash,
			String expectedMachineBinding, String application) throws LicenseValidationException {
		final var installation = normalizeField(expectedInstallationKeyHash, decodeString(21640, -27751));
		final var machine = normalizeField(expectedMachineBinding, decodeString(21647, 4621));
		// checkClaims compares this value byte for byte with the claim's appVersion after that
		// also passes through VersionNormalizer.normalize, so both sides are normalized the same
		// way.
		final var normalizedApplication = VersionNormalizer.normalize(application);
		final var verified = verifyCertificate(Objects.requireNonNull(certificate, decodeString(21646, 1644)));
		final var claims = verified.claims();
		checkClaims(claims, verified.signatureSchema(), installation, machine, normalizedApplication);
		return claims;
	}

	/**
	 * Needs no application version and reads no clock. An expired certificate can still yield a
	 * candidate here, as long as its own dates and bindings are consistent.
	 */
	LicenseRenewalCandidate verifyForRenewal(LicenseCertificate certificate, String expectedInstallationKeyHash,
			String expectedMachineBinding) throws LicenseValidationException {
		final var installation = normalizeField(expectedInstallationKeyHash, decodeString(21645, 17025));
		final var machine = normalizeField(expectedMachineBinding, decodeString(21644, -20747));
		final var verified = verifyCertificate(Objects.requireNonNull(certificate, decodeString(21635, -9274)));
		final var claims = verified.claims();
		checkRenewalClaims(claims, verified.signatureSchema(), installation, machine);
		// For a schema 2 certificate, appVersion and updatesThrough are null here, because
		// checkRenewalClaims rejects schema 2 claims that carry either field.
		return new LicenseRenewalCandidate(claims.certificateId(), claims.licenseId(), claims.schemaVersion(),
				claims.appVersion(), claims.updatesThrough(), claims.issuedAt());
	}

	private VerifiedCertificate verifyCertificate(LicenseCertificate certificate)
			throws LicenseValidationException {
		// The label must match exactly, case included; this runs before the key lookup and any
		// Base64 decoding.
		if (!decodeString(21634, 8894).equals(certificate.algorithm())) {
			throw error(LicenseValidationException.Reason.UNSUPPORTED_ALGORITHM, decodeString(21633, -21678));
		}
		PublicKey publicKey = trustedKeys.get(certificate.keyId());
		if (publicKey == null) {
			throw error(LicenseValidationException.Reason.UNTRUSTED_KEY, decodeString(21632, -19264));
		}
		final var payload = decodePayload(certificate.payload());
		final var signature = decodeSignature(certificate.signature());
		// The payload reaches the JSON parser only after its signature has verified.
		final var schema = verifySignature(publicKey, payload, signature);
		return new VerifiedCertificate(parseClaims(payload), schema);
	}

	private byte[] decodePayload(String encodedPayload) throws LicenseValidationException {
		final byte[] payload;
		try {
			// The URL-safe alphabet uses '-' and '_'; a character outside it raises
			// IllegalArgumentException, which is kept as the cause.
			payload = Base64.getUrlDecoder().decode(encodedPayload);
		} catch (IllegalArgumentException exception) {
			throw error(LicenseValidationException.Reason.MALFORMED_ENCODING,
					decodeString(21639, -7908),
					exception);
		}
		// An empty payload and one longer than the decoded limit both fail here, before any
		// signature work.
		if (payload.length == 0 || payload.length > decodeInt(8969, 1760616220918064461L)) {
			throw error(LicenseValidationException.Reason.MALFORMED_ENCODING, decodeString(21638, -23927));
		}
		return payload;
	}

	private byte[] decodeSignature(String encodedSignature) throws LicenseValidationException {
		final byte[] signature;
		try {
			signature = Base64.getUrlDecoder().decode(encodedSignature);
		} catch (IllegalArgumentException exception) {
			throw error(LicenseValidationException.Reason.MALFORMED_ENCODING, decodeString(21637, -14819),
					exception);
		}
		// The decoded signature must have exactly the decoded length, so truncated or padded
		// signatures fail before verification.
		if (signature.length != decodeInt(7034, 3420966903407844671L)) {
			throw error(LicenseValidationException.Reason.MALFORMED_ENCODING, decodeString(21636, -31777));
		}
		return signature;
	}

	/**
	 * Returns the schema whose domain prefix made the signature verify, and checkClaims later
	 * matches that schema against the payload's schemaVersion.
	 */
	private static int verifySignature(PublicKey publicKey, byte[] payload, byte[] signatureBytes)
			throws LicenseValidationException {
		try {
			// Schema 3 is tried first. Each attempt uses a fresh Signature initialized with the
			// key, so bytes fed in one attempt never mix into the next.
			for (final int schema : new int[] { 3, 2 }) {
				final var signature = Signature.getInstance(decodeString(21659, -29336));
				signature.initVerify(publicKey);
				updateSignature(signature, payload, schema);
				if (signature.verify(signatureBytes)) {
					return schema;
				}
			}
			throw error(LicenseValidationException.Reason.INVALID_SIGNATURE, decodeString(21658, 13446));
		} catch (LicenseValidationException exception) {
			throw exception;
		} catch (SignatureException exception) {
			throw error(LicenseValidationException.Reason.INVALID_SIGNATURE, decodeString(21657, -21169),
					exception);
		} catch (GeneralSecurityException exception) {
			throw error(LicenseValidationException.Reason.CRYPTOGRAPHIC_FAILURE, decodeString(21656, -31350),
					exception);
		}
	}

	/**
	 * The signed message is the domain prefix, one zero byte, then the payload; with a 10-byte
	 * payload, the prefix length plus 11 bytes are fed in. The zero byte fixes where the prefix
	 * ends.
	 */
	static void updateSignature(Signature signature, byte[] payload, int schema) throws SignatureException {
		final byte[] domain = switch (schema) {
			case 2 -> SCHEMA_2_DOMAIN;
			case 3 -> SCHEMA_3_DOMAIN;
			// verifySignature only passes 3 and 2, so this branch throws only for other callers.
			default -> throw new IllegalArgumentException(decodeString(21663, -27671));
		};
		signature.update(domain);
		signature.update((byte) 0);
		signature.update(payload);
	}

	/**
	 * Every parse failure, such as an unknown property, trailing tokens or a wrongly typed field,
	 * becomes MALFORMED_PAYLOAD with the parser's exception as cause.
	 */
	private LicenseClaims parseClaims(byte[] payload) throws LicenseValidationException {
		try {
			return mapper.readValue(payload, LicenseClaims.class);
		} catch (Exception exception) {
			throw error(LicenseValidationException.Reason.MALFORMED_PAYLOAD, decodeString(21662, -30421), exception);
		}
	}

	/**
	 * The checks run in a fixed order: schema, schema against signature, product, entitlement and
	 * version, date span, dates against now, then bindings. The first failure decides the reason
	 * reported.
	 */
	private void checkClaims(LicenseClaims claims, int signatureSchema, String expectedInstallationKeyHash,
			String expectedMachineBinding, String application) throws LicenseValidationException {
		if (claims.schemaVersion() != 3) {
			throw error(LicenseValidationException.Reason.UNSUPPORTED_SCHEMA,
					claims.schemaVersion() == 2 ? decodeString(21661, -7129) : decodeString(21660, -32735));
		}
		// This rejects a payload that claims schema 3 but was signed with the schema 2 prefix.
		if (claims.schemaVersion() != signatureSchema) {
			throw error(LicenseValidationException.Reason.INVALID_SIGNATURE, decodeString(21651, -25577));
		}
		if (!decodeString(21650, -31076).equals(claims.product())) {
			throw error(LicenseValidationException.Reason.INVALID_PRODUCT, decodeString(21649, -10120));
		}
		final var credential = requireAppVersion(claims);
		// Compares the UTF-8 bytes of both normalized versions; any difference, length included,
		// is a mismatch.
		if (!MessageDigest.isEqual(credential.getBytes(StandardCharsets.UTF_8),
				application.getBytes(StandardCharsets.UTF_8))) {
			throw error(LicenseValidationException.Reason.APPLICATION_VERSION_MISMATCH, decodeString(21648, -16833));
		}
		checkValidity(claims);
		final var now = clock.instant();
		// Example: if clockSkew were 5 minutes and now were 12:00, an issuedAt of 12:04 passes and
		// one of 12:06 fails.
		if (claims.issuedAt().isAfter(now.plus(clockSkew))) {
			throw error(LicenseValidationException.Reason.INVALID_DATES, decodeString(21655, 31004));
		}
		// isAfter is strict, so a certificate whose expiresAt equals the current instant already
		// counts as expired.
		if (!claims.expiresAt().isAfter(now)) {
			throw error(LicenseValidationException.Reason.INVALID_DATES, decodeString(21655, 31004));
		}
		checkBindings(claims, expectedInstallationKeyHash, expectedMachineBinding);
	}

	/**
	 * Differs from checkClaims in these ways: schema 2 is accepted, the edition must unlock
	 * unlimited search, there is no version comparison, and there is no check against the clock.
	 */
	private void checkRenewalClaims(LicenseClaims claims, int signatureSchema, String expectedInstallationKeyHash,
			String expectedMachineBinding) throws LicenseValidationException {
		if (claims.schemaVersion() != 2 && claims.schemaVersion() != 3) {
			throw error(LicenseValidationException.Reason.UNSUPPORTED_SCHEMA,
					decodeString(21654, -19578));
		}
		if (claims.schemaVersion() != signatureSchema) {
			throw error(LicenseValidationException.Reason.INVALID_SIGNATURE, decodeString(21653, 27788));
		}
		if (!decodeString(21652, -17938).equals(claims.product())) {
			throw error(LicenseValidationException.Reason.INVALID_PRODUCT, decodeString(21675, -12150));
		}
		if (!claims.edition().unlocksUnlimitedSearch()) {
			throw error(LicenseValidationException.Reason.INVALID_ENTITLEMENT, decodeString(21674, -3876));
		}
		// Schema 3 must pass the entitlement rules. Schema 2 must carry none of the four fields
		// those rules read, so a schema 2 payload with, say, only updatesThrough set is rejected.
		if (claims.schemaVersion() == 3) {
			requireAppVersion(claims);
		} else if (claims.licenseTerm() != null || claims.appVersion() != null || claims.updateEntitlementMode() != null
				|| claims.updatesThrough() != null) {
			throw error(LicenseValidationException.Reason.INVALID_ENTITLEMENT,
					decodeString(21673, -2336));
		}
		checkValidity(claims);
		checkBindings(claims, expectedInstallationKeyHash, expectedMachineBinding);
	}

	/**
	 * Requires expiresAt strictly after issuedAt and a span no longer than maxValidity; a span
	 * exactly equal to maxValidity passes, because only compareTo > 0 fails.
	 */
	private static void checkValidity(LicenseClaims claims) throws LicenseValidationException {
		if (!claims.expiresAt().isAfter(claims.issuedAt())
				|| Duration.between(claims.issuedAt(), claims.expiresAt()).compareTo(maxValidity) > 0) {
			throw error(LicenseValidationException.Reason.INVALID_DATES, decodeString(21672, -12297));
		}
	}

	private static void checkBindings(LicenseClaims claims, String expectedInstallationKeyHash,
			String expectedMachineBinding) throws LicenseValidationException {
		// All four values are parsed to bytes first, so they are compared as parsed bytes, not as
		// text.
		final var expectedInstallation = hexToBytes(expectedInstallationKeyHash);
		final var claimInstallation = hexToBytes(claims.installationKeyHash());
		final var expectedMachine = hexToBytes(expectedMachineBinding);
		final var claimMachine = hexToBytes(claims.machineBinding());

		// Both comparisons are computed before the single branch, and one shared error covers
		// both, so the reason never shows which binding differed.
		final var installWrong = !MessageDigest.isEqual(expectedInstallation, claimInstallation);
		final var machineWrong = !MessageDigest.isEqual(expectedMachine, claimMachine);
		if (installWrong || machineWrong) {
			throw error(LicenseValidationException.Reason.INSTALLATION_MISMATCH, decodeString(21679, 1984));
		}
	}

	private static byte[] hexToBytes(String value) throws LicenseValidationException {
		// The value must be non-null, have the decoded exact length and match the decoded pattern,
		// or it fails as MALFORMED_PAYLOAD; only then is it parsed.
		if (value == null || value.length() != decodeInt(31249, 3778220363122736215L)
				|| !value.matches(decodeString(21676, -2710))) {
			throw error(LicenseValidationException.Reason.MALFORMED_PAYLOAD, decodeString(21667, -8224));
		}
		return HexFormat.of().parseHex(value);
	}

	/**
	 * A null or unparsable appVersion becomes INVALID_ENTITLEMENT with the cause kept. The
	 * normalized version is returned for checkClaims to compare.
	 */
	private static String requireAppVersion(LicenseClaims claims) throws LicenseValidationException {
		final String version;
		try {
			version = VersionNormalizer.normalize(claims.appVersion());
		} catch (IllegalArgumentException | NullPointerException exception) {
			throw error(LicenseValidationException.Reason.INVALID_ENTITLEMENT, decodeString(21678, 15029),
					exception);
		}
		final var term = claims.licenseTerm();
		final var entitlement = claims.updateEntitlementMode();
		final var through = claims.updatesThrough();
		// LEGACY_UNLIMITED and THROUGH_DATE both need a PERPETUAL PRO license and differ only in
		// whether updatesThrough is absent or present; NOT_APPLICABLE needs a non-perpetual term
		// and no updatesThrough. Example: PERPETUAL, PRO, updatesThrough set and LEGACY_UNLIMITED
		// evaluates to false. A null updateEntitlementMode makes the switch throw
		// NullPointerException, outside the try above.
		final boolean valid = switch (entitlement) {
			case LEGACY_UNLIMITED -> term == LicenseTerm.PERPETUAL && claims.edition() == LicenseEdition.PRO
					&& through == null;
			// A null term also satisfies term != PERPETUAL here.
			case NOT_APPLICABLE -> term != LicenseTerm.PERPETUAL && through == null;
			case THROUGH_DATE -> term == LicenseTerm.PERPETUAL
					&& claims.edition() == LicenseEdition.PRO
					&& through != null;
		};
		if (!valid) {
			throw error(LicenseValidationException.Reason.INVALID_ENTITLEMENT, decodeString(21677, 23117));
		}
		return version;
	}

	/**
	 * Returns the stripped value, which checkBindings parses later. A null value throws
	 * NullPointerException with fieldName as its message, and a mismatch throws
	 * IllegalArgumentException whose message starts with fieldName.
	 */
	private static String normalizeField(String value, String fieldName) {
		var normalized = Objects.requireNonNull(value, fieldName).strip();
		if (!normalized.matches(decodeString(21666, 24067))) {
			throw new IllegalArgumentException(fieldName + decodeString(21665, 8376));
		}
		return normalized;
	}

	private static ObjectMapper createMapper() {
		// JavaTimeModule lets the time fields parse. The two features make unknown properties and
		// any tokens after the first JSON value fail, so the payload must be exactly one value
		// with known fields.
		return JsonMapper.builder()
				.addModule(new JavaTimeModule())
				.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
				.build();
	}

	/**
	 * Both overloads only build the exception, so callers write throw error(...) and the compiler
	 * sees the branch end.
	 */
	private static LicenseValidationException error(LicenseValidationException.Reason reason, String message) {
		return new LicenseValidationException(reason, message);
	}

	private static LicenseValidationException error(LicenseValidationException.Reason reason, String message, Throwable cause) {
		return new LicenseValidationException(reason, message, cause);
	}

	/**
	 * Pairs the parsed claims with the schema whose prefix verified, for the schemaVersion
	 * cross-check.
	 */
	private static record VerifiedCertificate(LicenseClaims claims, int signatureSchema) {
	}

	public static void setMode(int _mode) {
		mode = _mode;
	}
	
	public static int getMode() {
		return mode;
	}

	/**
	 * Returns 0x32 (50) when mode is 0 and 0 otherwise; after the static block sets mode to 74, it
	 * stays 0 until setMode(0) is called.
	 */
	public static int modeOffset() { return getMode() == 0 ? 0x32 : 0; }

	/**
	 * Returns its argument unchanged.
	 */
	private static Exception passThrough(Exception cause) { return cause; }

	// Splits a length-prefixed table into parts and unmasks each one.
	private static int readStrings(String[] target, int count, String data, int firstLength, int key) {
		if (data.isEmpty()) { java.util.Arrays.fill(target, count, target.length, ""); return count; }
		int length = firstLength;
		int position = -1;
		while (true) {
			position++;
			target[count++] = unmaskPart(data.substring(position, position + length), key);
			position += length;
			if (position >= data.length()) {
				return count;
			}
			length = data.charAt(position);
		}
	}

	/**
	 * Each char is XORed with key ^ offset, where the offset cycles through seven values by
	 * position; position 8 uses 8 % 7 = 1, so that char is XORed with key ^ 48. Because of the
	 * do-while, the part must be non-empty.
	 */
	private static String unmaskPart(String part, int key) {
		char[] chars = part.toCharArray();
		int i = 0;
		do {
			int offset;
			switch (i % 7) {
				case 0:
					offset = 24;
					break;
				case 1:
					offset = 48;
					break;
				case 2:
					offset = 108;
					break;
				case 3:
					offset = 72;
					break;
				case 4:
					offset = 28;
					break;
				case 5:
					offset = 103;
					break;
				default:
					offset = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ offset));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	// Reads big-endian 8-byte blocks and unmasks each with the given key.
	private static int readLongs(long[] target, int count, String data, long key)
			throws UnsupportedEncodingException {
		if (data.isEmpty()) return count;
		int position = 0;
		do {
			final byte[] bytes = data.substring(position, position + 8).getBytes("");
			position += 8;
			target[count++] = ((bytes[0] & 0xFFL) << 56
					| (bytes[1] & 0xFFL) << 48
					| (bytes[2] & 0xFFL) << 40
					| (bytes[3] & 0xFFL) << 32
					| (bytes[4] & 0xFFL) << 24
					| (bytes[5] & 0xFFL) << 16
					| (bytes[6] & 0xFFL) << 8
					| bytes[7] & 0xFFL) ^ key;
		} while (position < data.length());
		return count;
	}

	/**
	 * The slot is (seed ^ 0x548B) & 0xFFFF; seed 21643 (0x548B) gives slot 0, and 21670 (0x54A6)
	 * gives 0x2D = 45, the last of 46 slots. A decoded entry is cached, but an empty entry returns
	 * an empty string without caching.
	 */
	private static String decodeString(int seed, int key) {
		int idx = (seed ^ 0x548B) & 0xFFFF;
		if (DECODED_STRINGS[idx] == null) {
			char[] chars = ENCODED_STRINGS[idx].toCharArray();
			if (chars.length == 0) return "";
			int first = chars[0];

			int _base;
			// The low byte of the entry's first char picks the base that is subtracted from both
			// key bytes.
			switch (first & 0xFF) {
				case 0: _base = 246; break;
				case 1: _base = 199; break;
				case 2: _base = 1; break;
				case 3: _base = 100; break;
				case 4: _base = 5; break;
				case 5: _base = 224; break;
				case 6: _base = 2; break;
				case 7: _base = 14; break;
				case 8: _base = 7; break;
				case 9: _base = 177; break;
				case 10: _base = 222; break;
				case 11: _base = 214; break;
				case 12: _base = 198; break;
				case 13: _base = 79; break;
				case 14: _base = 148; break;
				case 15: _base = 110; break;
				case 16: _base = 46; break;
				case 17: _base = 70; break;
				case 18: _base = 38; break;
				case 19: _base = 75; break;
				case 20: _base = 82; break;
				case 21: _base = 137; break;
				case 22: _base = 119; break;
				case 23: _base = 156; break;
				case 24: _base = 35; break;
				case 25: _base = 3; break;
				case 26: _base = 159; break;
				case 27: _base = 243; break;
				case 28: _base = 101; break;
				case 29: _base = 169; break;
				case 30: _base = 229; break;
				case 31: _base = 111; break;
				case 32: _base = 132; break;
				case 33: _base = 44; break;
				case 34: _base = 186; break;
				case 35: _base = 122; break;
				case 36: _base = 195; break;
				case 37: _base = 185; break;
				case 38: _base = 48; break;
				case 39: _base = 118; break;
				case 40: _base = 21; break;
				case 41: _base = 179; break;
				case 42: _base = 81; break;
				case 43: _base = 181; break;
				case 44: _base = 215; break;
				case 45: _base = 173; break;
				case 46: _base = 227; break;
				case 47: _base = 73; break;
				case 48: _base = 213; break;
				case 49: _base = 255; break;
				case 50: _base = 247; break;
				case 51: _base = 37; break;
				case 52: _base = 103; break;
				case 53: _base = 171; break;
				case 54: _base = 45; break;
				case 55: _base = 117; break;
				case 56: _base = 6; break;
				case 57: _base = 107; break;
				case 58: _base = 27; break;
				case 59: _base = 19; break;
				case 60: _base = 164; break;
				case 61: _base = 15; break;
				case 62: _base = 160; break;
				case 63: _base = 218; break;
				case 64: _base = 51; break;
				case 65: _base = 226; break;
				case 66: _base = 205; break;
				case 67: _base = 188; break;
				case 68: _base = 17; break;
				case 69: _base = 32; break;
				case 70: _base = 23; break;
				case 71: _base = 172; break;
				case 72: _base = 93; break;
				case 73: _base = 124; break;
				case 74: _base = 88; break;
				case 75: _base = 65; break;
				case 76: _base = 13; break;
				case 77: _base = 175; break;
				case 78: _base = 114; break;
				case 79: _base = 12; break;
				case 80: _base = 252; break;
				case 81: _base = 22; break;
				case 82: _base = 95; break;
				case 83: _base = 228; break;
				case 84: _base = 200; break;
				case 85: _base = 69; break;
				case 86: _base = 236; break;
				case 87: _base = 71; break;
				case 88: _base = 207; break;
				case 89: _base = 136; break;
				case 90: _base = 64; break;
				case 91: _base = 216; break;
				case 92: _base = 36; break;
				case 93: _base = 151; break;
				case 94: _base = 162; break;
				case 95: _base = 254; break;
				case 96: _base = 121; break;
				case 97: _base = 239; break;
				case 98: _base = 146; break;
				case 99: _base = 203; break;
				case 100: _base = 50; break;
				case 101: _base = 47; break;
				case 102: _base = 24; break;
				case 103: _base = 244; break;
				case 104: _base = 76; break;
				case 105: _base = 141; break;
				case 106: _base = 237; break;
				case 107: _base = 31; break;
				case 108: _base = 234; break;
				case 109: _base = 116; break;
				case 110: _base = 49; break;
				case 111: _base = 125; break;
				case 112: _base = 84; break;
				case 113: _base = 62; break;
				case 114: _base = 192; break;
				case 115: _base = 182; break;
				case 116: _base = 16; break;
				case 117: _base = 129; break;
				case 118: _base = 150; break;
				case 119: _base = 74; break;
				case 120: _base = 52; break;
				case 121: _base = 25; break;
				case 122: _base = 127; break;
				case 123: _base = 217; break;
				case 124: _base = 55; break;
				case 125: _base = 33; break;
				case 126: _base = 113; break;
				case 127: _base = 170; break;
				case 128: _base = 40; break;
				case 129: _base = 166; break;
				case 130: _base = 89; break;
				case 131: _base = 109; break;
				case 132: _base = 108; break;
				case 133: _base = 130; break;
				case 134: _base = 112; break;
				case 135: _base = 245; break;
				case 136: _base = 167; break;
				case 137: _base = 225; break;
				case 138: _base = 143; break;
				case 139: _base = 92; break;
				case 140: _base = 41; break;
				case 141: _base = 78; break;
				case 142: _base = 189; break;
				case 143: _base = 165; break;
				case 144: _base = 29; break;
				case 145: _base = 66; break;
				case 146: _base = 211; break;
				case 147: _base = 131; break;
				case 148: _base = 134; break;
				case 149: _base = 96; break;
				case 150: _base = 61; break;
				case 151: _base = 157; break;
				case 152: _base = 98; break;
				case 153: _base = 178; break;
				case 154: _base = 174; break;
				case 155: _base = 67; break;
				case 156: _base = 138; break;
				case 157: _base = 187; break;
				case 158: _base = 191; break;
				case 159: _base = 94; break;
				case 160: _base = 54; break;
				case 161: _base = 238; break;
				case 162: _base = 80; break;
				case 163: _base = 193; break;
				case 164: _base = 0; break;
				case 165: _base = 208; break;
				case 166: _base = 231; break;
				case 167: _base = 223; break;
				case 168: _base = 241; break;
				case 169: _base = 153; break;
				case 170: _base = 135; break;
				case 171: _base = 91; break;
				case 172: _base = 68; break;
				case 173: _base = 184; break;
				case 174: _base = 28; break;
				case 175: _base = 42; break;
				case 176: _base = 163; break;
				case 177: _base = 248; break;
				case 178: _base = 251; break;
				case 179: _base = 128; break;
				case 180: _base = 230; break;
				case 181: _base = 144; break;
				case 182: _base = 34; break;
				case 183: _base = 60; break;
				case 184: _base = 56; break;
				case 185: _base = 87; break;
				case 186: _base = 210; break;
				case 187: _base = 201; break;
				case 188: _base = 253; break;
				case 189: _base = 97; break;
				case 190: _base = 53; break;
				case 191: _base = 147; break;
				case 192: _base = 158; break;
				case 193: _base = 180; break;
				case 194: _base = 4; break;
				case 195: _base = 8; break;
				case 196: _base = 10; break;
				case 197: _base = 204; break;
				case 198: _base = 90; break;
				case 199: _base = 219; break;
				case 200: _base = 190; break;
				case 201: _base = 43; break;
				case 202: _base = 83; break;
				case 203: _base = 240; break;
				case 204: _base = 149; break;
				case 205: _base = 168; break;
				case 206: _base = 72; break;
				case 207: _base = 86; break;
				case 208: _base = 77; break;
				case 209: _base = 202; break;
				case 210: _base = 161; break;
				case 211: _base = 176; break;
				case 212: _base = 154; break;
				case 213: _base = 250; break;
				case 214: _base = 63; break;
				case 215: _base = 18; break;
				case 216: _base = 11; break;
				case 217: _base = 155; break;
				case 218: _base = 152; break;
				case 219: _base = 196; break;
				case 220: _base = 105; break;
				case 221: _base = 233; break;
				case 222: _base = 104; break;
				case 223: _base = 115; break;
				case 224: _base = 20; break;
				case 225: _base = 145; break;
				case 226: _base = 194; break;
				case 227: _base = 126; break;
				case 228: _base = 39; break;
				case 229: _base = 102; break;
				case 230: _base = 197; break;
				case 231: _base = 142; break;
				case 232: _base = 249; break;
				case 233: _base = 59; break;
				case 234: _base = 232; break;
				case 235: _base = 120; break;
				case 236: _base = 99; break;
				case 237: _base = 242; break;
				case 238: _base = 9; break;
				case 239: _base = 235; break;
				case 240: _base = 140; break;
				case 241: _base = 58; break;
				case 242: _base = 133; break;
				case 243: _base = 220; break;
				case 244: _base = 183; break;
				case 245: _base = 26; break;
				case 246: _base = 57; break;
				case 247: _base = 209; break;
				case 248: _base = 123; break;
				case 249: _base = 30; break;
				case 250: _base = 106; break;
				case 251: _base = 221; break;
				case 252: _base = 139; break;
				case 253: _base = 212; break;
				case 254: _base = 206; break;
				default: _base = 85; break;
			}

			// Even and odd positions use separate rolling keys derived from the low and high key bytes.
			int evenKey = (key & 0xFF) - _base;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((key & 0xFFFF) >>> 8) - _base;
			if (oddKey < 0) {
				oddKey += 256;
			}
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ evenKey);
					// After decoding, the key is rotated right by 3 within 8 bits and XORed with
					// the decoded char, so each char depends on the ones before it at the same
					// parity. Example: 0x1C rotates to 0x83.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xFF;
				} else {
					chars[i] = (char) (chars[i] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xFF;
				}
			}
			DECODED_STRINGS[idx] = new String(chars).intern();
		}
		return DECODED_STRINGS[idx];
	}

	private static int decodeInt(int seed, long maskedKey) {
		// The same maskedKey both selects the slot, through its low 15 bits, and unmasks the
		// stored value, so each call's key must match the one its slot was built for, and the
		// index must land in 0..6.
		int idx = seed ^ (int) (maskedKey & 0x7FFFL) ^ 0x644;
		if (DECODED_INTS[idx] == null) {
			// The cast keeps only the low 32 bits of the XOR result; caching in an Integer slot
			// means the XOR runs once per slot.
			DECODED_INTS[idx] = (int) (ENCODED_INTS[idx] ^ maskedKey);
		}
		return DECODED_INTS[idx].intValue();
	}

	/**
	 * T is inferred as an unchecked type at the call, so any Throwable, checked ones included, is
	 * rethrown unchanged without being declared; the return type lets callers write throw
	 * rethrow(t) so the compiler treats the path as ended.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
}
