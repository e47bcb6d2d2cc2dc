package com.valmenex.terminal.buffer;

import com.valmenex.terminal.render.Emulator;

/**
 * AnsiParser is parser/lexer in one instance for Ansi escape sequence
 * <p/>
 * CSI stands for "control sequence initiator".
 * Control sequences are defined in the ECMA-048 document as
 * "the couple of bytes 1/11 and 4/11" or more simply "\033["
 */
public class AnsiParser {

    /**
     * Subtracting this from a digit character gives its value: '7' - ASCII_0 = 7.
     */
    public static final int ASCII_0 = (int) '0';

    public final static int STATE_NORMAL = 0;
    public final static int STATE_ESC = 1;
    public final static int STATE_CSI = 2;
    public final static int STATE_OSC = 3;
    public final static int STATE_SCS0 = 4;
    public final static int STATE_SCS1 = 5;
    public final static int STATE_HASH = 6;
    public final static int STATE_CSI_DEC_PRIV_MODE = 7;

    /**
     * Kept across write calls so partial sequences continue in the next chunk.
     */
    private int state = STATE_NORMAL;
    private int paramIndex = 0;
    /**
     * Numeric parameters of the sequence being parsed. Slots up to paramIndex are zeroed when they
     * come into use, and resetParams zeroes them again, so outside a sequence every slot is 0.
     * That is why commands can read params[1] even when only one parameter was sent.
     */
    private int[] params = new int[30];

    private final EscapeSubParser subParser = new EscapeSubParser();
    private Emulator terminal;

    public AnsiParser(Emulator emulator) {
        terminal = emulator;
    }

    /**
     * Ends the current sequence. It returns to STATE_NORMAL and clears only slots 0..paramIndex,
     * because no higher slot can have been written. Cases that call this need no separate state
     * change.
     */
    private void resetParams() {
        this.state = STATE_NORMAL;
        for (int i = 0; i <= paramIndex; i++) {
            this.params[i] = 0;
        }
        this.paramIndex = 0;
    }

    private void processChar(char c) {
        switch (state) {
            case STATE_NORMAL:
                switch (c) {
                    case 27:
                        this.state = STATE_ESC;
                        break;
                    default:
                        // Every character other than ESC is printed, including other control
                        // characters.
                        terminal.printChar(c);
                        break;
                }

                break;
            case STATE_ESC:
                switch (c) {
                    // A second ESC restarts the escape, so "ESC ESC [" is still read as CSI.
                    case 27:
                        this.state = STATE_ESC;
                        break;

                    case 'c':
                        state = STATE_NORMAL;
                        break;

                    case 'D':
                        // Index moves down one line; reverse index ('M') passes true to move up.
                        terminal.index(false);
                        state = STATE_NORMAL;
                        resetParams();
                        break;
                    case 'M':
                        terminal.index(true);
                        state = STATE_NORMAL;
                        resetParams();
                        break;
                    case ']':
                        state = STATE_OSC;
                        break;
                    case '7':
                        terminal.saveCursor();
                        state = STATE_NORMAL;
                        break;
                    case '8':
                        terminal.restoreCursor();
                        state = STATE_NORMAL;
                        break;
                    case '(':
                        state = STATE_SCS0;
                        break;
                    case ')':
                        state = STATE_SCS1;
                        break;
                    case '=':
                        /* set mode application keypad (DECKPAM) */
                        state = STATE_NORMAL;
                        break;
                    case '>':
                        /* set mode numeric keypad (DECKPNM) */
                        state = STATE_NORMAL;
                        break;
                    case '#':
                        state = STATE_HASH;
                        break;
                    // ESC E: NEL (NEW LINE)
                    case 'E':
                        // NEL is applied directly, since an ESC-level sequence carries no
                        // parameters.
                        terminal.nextLine();
                        state = STATE_NORMAL;
                        resetParams();
                        break;
                    // ESC H: HTS (HORIZONTAL TABULATION SET)
                    case 'H':
                        terminal.setTabStop();
                        state = STATE_NORMAL;
                        break;

                    // ESC V: SPA (start of protected area)
                    case 'V':
                        terminal.setProtected(true);
                        state = STATE_NORMAL;
                        break;

                    // ESC W: EPA (end of protected area)
                    case 'W':
                        terminal.setProtected(false);
                        state = STATE_NORMAL;
                        break;

                    // ESC Z: DECID (identify terminal)
                    case 'Z':
                        state = STATE_NORMAL;
                        break;

                    // ESC \: ST (string terminator)
                    case '\\':
                    // 	ESC 6: Back Index (DEC Private)
                    case '6':
                        // Both end any pending sequence and clear params.
                        state = STATE_NORMAL;
                        resetParams();
                        break;
                    // ESC l: 	Memory Lock (HP terminals)
                    case 'l':
                    // 	ESC P Pt ESC \ DCS (Device Control String
                    case 'P':
                    // 	ESC X Pt ESC \	SOS (start of string)
                    case 'X':

                    // Invoke the G2 character set (LS2)
                    case 'n':
                    // Invoke the G3 character set (LS3)
                    case 'o':

                    // Invoke the G2 character set as GR (LS2R)
                    case '}':
                    // Invoke the G3 character set as GR (LS3R)
                    case '|':
                    // Invoke the G1 character set as GR (LS1R)
                    case '~':
                        // Accepted and ignored; only the state is reset.
                        state = STATE_NORMAL;
                        break;
                    case 'N':
                    case 'O':
                        /* Character set shift 2,3 (SS2, SS3)
                                SS2   n   Select the G2 character set for the next character only (and then revert
                                             to G0 or G1). You can also use ESC ('N') or 0x8e (if GnBL characters
                                             are disabled).
                                SS3   O   Select the G3 character set for the next character only (and then revert to
                                             G0 or G1). You can also use ESC ('O') or 0x8f (if GnBL characters
                                             are disabled).
                        */
                        state = STATE_NORMAL;
                        break;
                    case '[':
                        state = STATE_CSI;
                        break;
                    case 'F':
                        /* on xterm, "go to 1st row if xterm is asked for 80/82 columns",
                                 which seems to delete the scrollbars, and give a "visual bell".
                                 Since we don't really implement what Xterm does, we just ignore this */
                        state = STATE_NORMAL;
                        break;

                    // ESC m: ignored
                    case 'm':
                        state = STATE_NORMAL;
                        break;
                    case '?':
                        // ESC followed directly by '?' enters the DEC private mode state with
                        // empty params, the same as "ESC[?".
                        state = STATE_CSI_DEC_PRIV_MODE;
                        break;
                    default:
                        state = STATE_NORMAL;
                }
                break;
            case STATE_OSC:
                // The OSC sub-parser consumes characters and returns the state to continue in.
                // Params are not touched here.
                state = subParser.process(c, terminal);
                break;
            case STATE_CSI_DEC_PRIV_MODE:
                switch (c) {
                    // 	CSI ? Pm r 	Restore DEC Private Mode Values.
                    case 0x73: // s
                    case 0x72: // r
                        // Save and restore of private modes are accepted and discarded.
                        resetParams();
                        break;
                    case 'J':
                        // 	CSI ? Ps J 	DECSED Selective Erase In Display per DEC Private.
                    case 'K':
                        // 	CSI ? Ps K 	DECSEL Selective Erase In Line per DEC Private.
                        resetParams();
                        break;
                    case 'h': {
                        // 	CSI ? Pm h 	DECSET
                        terminal.setPrivateMode(this.params[0], true);
                        resetParams();
                    }
                    break;
                    // 	CSI ? Pm l 	DECRST
                    case 'l': {
                        terminal.setPrivateMode(this.params[0], false);
                        resetParams();
                    }
                    break;
                    // Device Specific Operating System Commands
                    case 'n': {
                        // The second argument is false here as well as in the plain CSI form.
                        terminal.deviceStatusReport(this.params[0], false);
                        resetParams();
                    }
                    break;
                    // 	CSI ? Ps i 	Media copy for DEC Private mode
                    case 'i':
                        resetParams();
                        break;
                    case ';':
                        this.paramIndex++;
                        // Same clamp as in STATE_CSI, keeping the index inside the array.
                        if (this.paramIndex < this.params.length) {
                            this.params[paramIndex] = 0;
                        } else {
                            this.paramIndex = this.params.length - 1;
                        }
                        break;
                    //	CSI ?
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Same decimal accumulation as in STATE_CSI.
                        this.params[this.paramIndex] = 10 * this.params[this.paramIndex] + c - ASCII_0;
                        break;

                    default:
                        // An unhandled final character is reported and ends the sequence, so
                        // following text prints. Other characters are reported and the sequence
                        // continues.
                        this.terminal.unknownSequence(c);
                        if (c >= '@' && c <= '~') {
                            resetParams();
                        }
                }
                break;
            case STATE_CSI:
                switch (c) {
                    // Parameter digits
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Accumulates a decimal parameter, most significant digit first. For "12"
                        // the slot goes 0 to 1 to 10*1+2 = 12. A parameter with no digits stays 0.
                        this.params[this.paramIndex] = 10 * this.params[this.paramIndex] + c - ASCII_0;
                        break;

                    // Parameter separator
                    case ';':
                        // Each ';' moves to a fresh zeroed slot. The index is clamped to the last
                        // slot, so digit writes and resetParams stay inside the 30-entry array.
                        // After that, further parameters add their digits into the last slot.
                        this.paramIndex++;
                        if (this.paramIndex < this.params.length) {
                            this.params[paramIndex] = 0;
                        } else {
                            this.paramIndex = this.params.length - 1;
                        }
                        break;

                    // 	CSI Ps ; Ps r 	DECSTBM	Set Scrolling Region.
                    case 'r': {
                        // The 1-based top and bottom rows become 0-based. "ESC[2;24r" gives
                        // setScrollRegion(1, 23). With no parameters both arguments are -1.
                        this.terminal.setScrollRegion(this.params[0] - 1, this.params[1] - 1);
                        resetParams();
                        break;
                    }
                    // 	CSI Pm i 	Media Copy (MC)
                    case 'i':
                        // TODO: Handle media copy
                        resetParams();
                        break;

                    // Unsupported sequences, ignored
                    case 'p':
                    case 'q':
                    case 's':
                    case 't':
                    case 'u':
                    case 'v':
                    case 'w':
                    case 'x':
                    case 'y':
                    case 'z':
                    case '{':
                    case '|':
                    case '}':
                    case '~':
                        resetParams();
                        break;

                    // CSI c Send Device Attributes (Primary DA)
                    case 'c': {
                        // The reply goes back to the host; any parameter is ignored.
                        terminal.sendToHost(terminal.getDeviceAttributes());
                        resetParams();
                        break;
                    }

                    //	CSI ?
                    case '?':
                        // Parameters after '?' are collected by the DEC private mode state. Digits
                        // already read before the '?' stay in params.
                        state = STATE_CSI_DEC_PRIV_MODE;
                        break;

                    // ESC [ Pn @
                    // Insert Pn blank characters (default = 1)
                    case '@':
                        // A missing or zero count means 1. The same default applies to S, T, P, X,
                        // M and L.
                        terminal.insertChars(this.params[0] != 0 ? this.params[0] : 1);
                        resetParams();
                        break;

                    case 'S':
//                        ESC [ Pn S
//                        Scroll Pn lines up (default = 1)
                        terminal.scrollRegionUp(this.params[0] != 0 ? this.params[0] : 1);
                        resetParams();
                        break;
                    case 'T':
//                        ESC [ Pn T
//                        Scroll Pn lines down (default = 1)
                        terminal.scrollRegionDown(this.params[0] != 0 ? this.params[0] : 1);
                        resetParams();
                        break;

                    // Esc P Pn P
                    case 'P':
//                        Esc P Pn P     Partial Display      Delete Pn characters.
                        terminal.deleteChars(this.params[0] != 0 ? this.params[0] : 1);
                        resetParams();
                        break;

                    // Esc P Pn X
                    case 'X':
//                        Esc P Pn X     Partial Display      Erase Pn characters.
                        terminal.eraseChars(this.params[0] != 0 ? this.params[0] : 1);
                        resetParams();
                        break;

                    //	“CSI ” q DECSCA Set Character Protection Attribute.
                    case ' ':
                        // TODO: Emulate CSI ` q
                        if (this.params[this.paramIndex] <= 6) { // 0 <= Ps <= 6
                            // DECSLE
                            // ESC [ Ps ... { '
                        } else {
                            resetParams();
                        }
                        break;

                    // Cursor Commands
                    case 'A': { // Cursor Up
                        // ESC [ Pn A
                        int n = this.params[0] == 0 ? 1 : this.params[0];
                        // Missing or zero count means 1. Only the row changes; the third argument
                        // is always 1 for relative moves.
                        this.terminal.moveCursor(this.terminal.getCursorX(), this.terminal.getCursorY() - n, 1);
                        resetParams();
                        //TODO: Notify render the cursor position was changed
                    }
                    break;
                    case 'B': { // Cursor Down
                        // ESC [ Pn B
                        int n = this.params[0] == 0 ? 1 : this.params[0];
                        this.terminal.moveCursor(this.terminal.getCursorX(), this.terminal.getCursorY() + n, 1);
                        resetParams();

                        // TODO: Notify render the cursor position was changed
                    }
                    break;
                    case 'C': { // Cursor Right
                        // ESC [ Pn C
                        int n = this.params[0] == 0 ? 1 : this.params[0];
                        this.terminal.moveCursor(this.terminal.getCursorX() + n, this.terminal.getCursorY(), 1);
                        resetParams();

                        // TODO: Notify render the cursor position was changed
                    }
                    break;

                    case 'D': { // Cursor Left
                        // ESC [ Pn D
                        int n = this.params[0] == 0 ? 1 : this.params[0];
                        this.terminal.moveCursor(this.terminal.getCursorX() - n, this.terminal.getCursorY(), 1);
                        resetParams();

                        // TODO: Notify render the cursor position was changed
                    }
                    break;
                    case 'E': { // Cursor Next Line
                        // ESC [ Pn E
                        int n = this.params[0] == 0 ? 1 : this.params[0];
                        // Next line starts at column 0 of the row n below. "ESC[3E" from row 5
                        // moves to (0, 8).
                        this.terminal.moveCursor(0, this.terminal.getCursorY() + n, 1);
                        resetParams();
                        // TODO: Notify render the cursor position was changed
                    }
                    break;
                    case 'F': { // Cursor Previous Line
                        // ESC [ Pn F
                        int n = this.params[0] == 0 ? 1 : this.params[0];
                        // Previous line starts at column 0 of the row n above.
                        this.terminal.moveCursor(0, this.terminal.getCursorY() - n, 1);
                        resetParams();
                        // TODO: Notify render the cursor position was changed
                    }
                    break;
                    case 'G': { // Cursor Character absolute
                        // ESC [ Pn G
                        this.terminal.moveCursor((this.params[0] == 0 ? 1 : this.params[0]) - 1, this.terminal.getCursorY(), 1);
                        resetParams();
                    }
                    break;
                    case 'f':
                        // Move the cursor to location Ps,Pn.
                        // If either Ps or Pn is omitted, the cursor is moved to the first line or column respectively.
                    case 'H': {
                        // Move the cursor to location Ps,Pn.
                        // If either Ps or Pn is omitted, the cursor is moved to the first line or column respectively.
                        // CSI [line];[col] f]
                        this.terminal.moveCursor(this.params[1] - 1,
                                (this.terminal.getState().isOriginMode() ? this.terminal.getTopMargin() : 0) +
                                        this.params[0] - 1,
                                this.terminal.getState().isOriginMode() ? 2 : 0);
                        resetParams();
                        // TODO: Notify render the cursor position was changed
                    }
                    break;
                    // 	ESC [ Ps I CHT  Cursor Forward Tabulation P s tab stops (default = 1).
                    case 'I': {
                        // ESC [ Pn I
                        int n = this.params[0] != 0 ? this.params[0] : 1;
                        this.terminal.forwardTab(n);
                        resetParams();

                        // TODO: Notify render the cursor position was changed
                    }
                    break;
                    // 	Cursor Backward Tabulation Ps tab stops (default = 1).
                    case 'Z': {
                        // ESC [ Pn Z
                        int n = this.params[0] != 0 ? this.params[0] : 1;
                        this.terminal.backwardTab(n);
                        resetParams();

                        // TODO: Notify render the cursor position was changed
                    }
                    break;
                    case '`': {
                        // ESC [ Pn `
                        int n = this.params[0] == 0 ? 1 : this.params[0];
                        // The 1-based column becomes 0-based. "ESC[1`" and "ESC[`" both go to
                        // column 0.
                        this.terminal.moveToColumn(n - 1);
                        resetParams();
                    }
                    break;
                    // Select Graphic Rendition (SGR)
                    case 'm':
                        // paramIndex is the index of the last parameter, not a count. "ESC[1;31m"
                        // passes params {1, 31} with paramIndex 1, so the receiver reads
                        // paramIndex + 1 values.
                        this.terminal.selectGraphicRendition(this.params, this.paramIndex);
                        resetParams();
                        break;

                    case 'd':
                        // VPA Line Position Absolute	Move to Ps lines below.
                        this.terminal.moveToRow(this.params[0]);
                        resetParams();
                        break;
                    case 'e':
                        // VPR Line Position Forward	Move Ps lines below (default = 1)
                        this.terminal.moveRowsDown(this.params[0]);
                        resetParams();
                        break;


                    case 'M':
                        // ESC [ Pn M
                        // Delete Pn lines (default = 1)
                        this.terminal.deleteLines(this.params[0] != 0 ? this.params[0] : 1);
                        resetParams();
                        break;

                    case 'L':

                        //	Esc [ Pn L     Partial Display      Insert Pn lines.
                        this.terminal.insertLines(this.params[0] != 0 ? this.params[0] : 1);
                        resetParams();
                        break;

                    // CSI b Repeat last typed char n times
                    case 'b':
                        // The raw count is passed; an omitted count arrives as 0.
                        this.terminal.repeatLastChar(this.params[0]);
                        resetParams();
                        break;

                    case 'a':
                        // TODO: HPR Move right Ps times (default = 1)
                        resetParams();
                        break;

                    // Erase commands
                    case 'J':
                        // Erase Down
                        this.terminal.eraseInDisplay(this.params[0]);
                        resetParams();
                        break;
                    case 'K':
                        // Erase Line
                        this.terminal.eraseInLine(this.params[0]);
                        resetParams();
                        break;

                    // CSI g REL 0 / ALL	Tab Clear
                    case 'g':
                        // An omitted parameter is passed as 0.
                        this.terminal.clearTabStop(this.params[0]);
                        resetParams();
                        break;

                    case 'h': {
                        // 	Set Mode (SM). Ps = 2 ⇒  Keyboard Action Mode (KAM).
                        // Ps = 4 ⇒  Insert Mode (IRM). Ps = 1 2 ⇒  Send/receive (SRM). Ps = 2 0 ⇒  Automatic Newline (LNM).
                        this.terminal.setMode(this.params[0], true);
                        resetParams();
                    }
                    break;
                    case 'l': {
                        // 	Reset Mode (RM). See SM for parameter values
                        this.terminal.setMode(this.params[0], false);
                        resetParams();
                    }
                    break;

                    // 	CSI n	DSR	    Request cursor position (reports as Esc[n;mR, where n is row and m is column)
                    case 'n': {
                        // Device status report
                        this.terminal.deviceStatusReport(this.params[0], false);
                        resetParams();
                    }
                    break;

                    // Unknown parameter
                    default:
                        // An unhandled final character is reported and ends the sequence, so
                        // following text prints. Other characters are reported and the state
                        // stays STATE_CSI, keeping the parameters collected so far.
                        this.terminal.unknownSequence(c);
                        if (c >= '@' && c <= '~') {
                            resetParams();
                        }
                }
                break;
            case STATE_SCS0:
            case STATE_SCS1:
                switch (c) {
                    // Any other designator is reported and the state still returns to normal.
                    case '0': // line drawing set
                        // "ESC (" and "ESC )" both set the same line-drawing flag. G0 and G1 are
                        // not tracked separately.
                        terminal.getState().getCharset().setLineDrawing(true);
                        state = STATE_NORMAL;
                        break;
                    case 'A': // uk
                    case 'B': // us
                        terminal.getState().getCharset().setLineDrawing(false);
                        state = STATE_NORMAL;
                        break;
                    default:
                        this.terminal.unknownSequence(c);
                        state = STATE_NORMAL;
                        break;
                }
                break;
            case STATE_HASH:
                switch (c) {
                    case '3': // DEC_DHL_TH
                        state = STATE_NORMAL;
                        break;
                    case '4': // DEC_DHL_BH
                        state = STATE_NORMAL;
                        break;
                    case '5': // DEC_SWL
                        state = STATE_NORMAL;
                        break;
                    case '6': // DEC_DWL
                        state = STATE_NORMAL;
                        break;
                    // ESC # 8 	DEC Screen Alignment Test (DECALN)
                    case '8':
                        // Only DECALN has an effect. The other line-size selections are consumed
                        // without action.
                        this.terminal.screenAlignmentTest();
                        state = STATE_NORMAL;
                        break;
                    default:
                        // An unknown '#' final is reported, and the state returns to normal so
                        // following text prints.
                        this.terminal.unknownSequence(c);
                        state = STATE_NORMAL;
                        break;

                }
                break;
        }
    }

    /**
     * Characters are handled one at a time, and the state persists between calls. A sequence split
     * across two writes still parses as one.
     */
    public void write(String str) {
        char[] buffer = str.toCharArray();
        int bufferLength = str.length();
        for (int i = 0; i < bufferLength; i++) {
            processChar(buffer[i]);
        }
    }


}
