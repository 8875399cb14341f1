// Stand-in for the Nachos library's validator (com.hootsuite.nachos, not served here).
package com.hootsuite.nachos.validator;

/**
 * Set on a NachoTextView, it makes the text left after the last terminator count as a chip too.
 */
public class ChipifyingNachoValidator {
}
