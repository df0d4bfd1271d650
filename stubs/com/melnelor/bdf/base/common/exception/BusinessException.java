// Stand-in for the maker's framework class of the same name, which no registry serves.
package com.melnelor.bdf.base.common.exception;

import java.text.MessageFormat;

public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    /** Fills the {0}, {1} placeholders of the message from the arguments. */
    public BusinessException(String message, Object[] arguments) {
        super(MessageFormat.format(message, arguments));
    }
}
