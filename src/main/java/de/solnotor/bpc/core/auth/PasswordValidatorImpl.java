/*
 * Validates passwords against an optional regular expression. The expression is read once in the
 * constructor; a null configuration or an empty expression accepts every non-null password.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.auth.idp.PasswordValidator;
import de.solnotor.bpc.util.StringUtil;

/**
 * Checks a new password against the regular expression of the identity provider setting
 * identityProvider_pwdValidationRegExp; without that setting any password is valid.
 */
public class PasswordValidatorImpl implements PasswordValidator {

    private final String passwordValidationRegExp;

    public PasswordValidatorImpl(IdentityProviderConfiguration identityProviderConfiguration) {
        // A null configuration leaves the expression null, which isValid treats as "no rule".
        this.passwordValidationRegExp = identityProviderConfiguration == null ? null : identityProviderConfiguration.getPasswordValidationRegExp();
    }

    @Override
    public boolean isValid(String password) {
        if (password == null) {
            // Null is refused even when there is no rule.
            return false;
        }
        if (StringUtil.isNullOrEmpty(passwordValidationRegExp)) {
            return true;
        }
        // String.matches needs the whole password to match; with ".{8,}", "abc" fails and
        // "abcdefgh" passes.
        return password.matches(passwordValidationRegExp);
    }

}
