/*
 * Represents the licence in force as optional verified claims: the shared free state holds none,
 * and fromVerifiedClaims wraps claims that a verifier accepted. Unlocking, expiry and the text
 * form are all derived from those claims, so nothing here can disagree with them.
 */
package com.cytenor.project.license;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/** The licence in force: free, or the claims of a verified certificate. */
public final class LicenseState {

    /**
     * One shared instance serves every caller of free(), since a state without claims carries
     * nothing else.
     */
    private static final LicenseState FREE = new LicenseState(Optional.empty());

    private final Optional<LicenseClaims> claims;

    private LicenseState(Optional<LicenseClaims> claims) {
        this.claims = claims;
    }

    public static LicenseState free() {
        return FREE;
    }

    /** The state of claims that a verifier has accepted. */
    static LicenseState fromVerifiedClaims(LicenseClaims claims) {
        return new LicenseState(Optional.of(Objects.requireNonNull(claims, "claims")));
    }

    public boolean isUnlocked() {
        // Unlocked only when claims exist and their edition is non-null and unlocks unlimited
        // search; claims with a null edition count as free.
        return claims.filter(verified -> verified.edition() != null && verified.edition().unlocksUnlimitedSearch())
                .isPresent();
    }

    public Optional<Instant> expiresAt() {
        return claims.map(LicenseClaims::expiresAt);
    }

    public Optional<LicenseClaims> claims() {
        return claims;
    }

    @Override
    public String toString() {
        return isUnlocked() ? "LicenseState[unlocked until " + expiresAt().orElseThrow() + "]" : "LicenseState[free]";
    }
}
