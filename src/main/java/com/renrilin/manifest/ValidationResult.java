/*
 * A result that is either a Success with an optional payload or a Failure with a stage, a reason
 * and an optional exception. The private constructors leave the static factories as the only way
 * to create one. Callers test with isSuccess or isFailure, then downcast with asSuccess or
 * asFailure. A Failure can be passed up through differently typed results via failure(Failure<?>).
 */
package com.renrilin.manifest;

import com.google.common.base.Preconditions;

import java.util.Objects;

public abstract class ValidationResult<T> {

    /**
     * Leaves the payload null; it suits ValidationResult<Void>.
     */
    public static <T> Success<T> success() {
        return success(null);
    }

    public static <T> Success<T> success(final T payload) {
        return new Success<>(payload);
    }

    public static <T> Failure<T> failure(final Failure.Stage stage, final String reason) {
        return failure(stage, reason, null);
    }

    public static <T> Failure<T> failure(final Failure.Stage stage, final String reason, final Exception exception) {
        return new Failure<>(stage, reason, exception);
    }

    /**
     * Copies a failure of any payload type into one of the caller's type, keeping the stage,
     * reason and exception.
     */
    public static <T> Failure<T> failure(final ValidationResult.Failure<?> failureResult) {
        return new Failure<>(failureResult.getStage(), failureResult.getReason(), failureResult.getException());
    }

    public boolean isSuccess() {
        return this instanceof Success;
    }

    public boolean isFailure() {
        return this instanceof Failure;
    }

    public Success<T> asSuccess() {
        // Throws IllegalStateException if this is a Failure. The following cast only narrows the
        // class, since the type parameter is unchanged.
        Preconditions.checkState(isSuccess());
        return (Success<T>) this;
    }

    public Failure<T> asFailure() {
        Preconditions.checkState(isFailure());
        return (Failure<T>) this;
    }

    public static class Success<T> extends ValidationResult<T> {

        private final T payload;

        private Success(final T payload) {
            super();
            this.payload = payload;
        }

        public T getPayload() {
            return payload;
        }

        @Override
        public String toString() {
            return "Success{payload=" + payload + "}";
        }
    }

    public static class Failure<T> extends ValidationResult<T> {

        private final Stage stage;
        private final String reason;
        private final Exception exception;

        /**
         * Names the step at which validation stopped.
         */
        public enum Stage {
            LOCATE_MANIFEST_JAR, READ_MANIFEST_JAR, LOCATE_MANIFEST_DOCUMENT, READ_MANIFEST_DOCUMENT, LOCATE_SIGNING_ARTIFACTS,
            LOCATE_CERTIFICATE_CHAIN, VALIDATE_SIGNER, GENERATE_CERTIFICATE_PATH, VALIDATE_CERTIFICATE_CHAIN, READ_SEARCH_PATH,
            GENERATE_ACTUAL_HASHCODES, COMPARE_FILE_SETS, UNKNOWN
        }

        private Failure(final Stage stage, final String reason, final Exception exception) {
            super();
            // The stage and reason must be non-null, while the exception may be null, as the
            // two-argument failure factory passes.
            this.stage = Objects.requireNonNull(stage);
            this.reason = Objects.requireNonNull(reason);
            this.exception = exception;
        }


        public Stage getStage() {
            return stage;
        }

        public String getReason() {
            return reason;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public String toString() {
            return "Failure{stage=" + stage + ", reason='" + reason + "', exception=" + exception + "}";
        }
    }

}
