package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInput extends Group implements SpriteListener {

    private int mode = 1;
    private SpriteListener listener;
    private boolean allowDelete = false;
    private int currentKey = -1;
    private int keyIndex = 0;
    private int keyLength = 0;
    private int inputType = 1;
    private static char emptyChr = '_';
    private char[][] keyChars;
    private char[] numChars;
    private int pendingKey = 0;
    private boolean sticky = false;
    private int state;
    private Animation container;
    private Drawable[] components;
    public char[] text;
    private int maxLength;
    private boolean locked = false;
    private int visibleColumns;
    public int cursorPos = 1;
    private int[] color;
    private Image textImage;
    private Image colorImage;
    private ImageSprite textSprite;
    private ImageSprite bgSprite;
    private TextLabel textLabel;
    private TextLabel dimLabel;
    private RectSprite backdrop;
    private TextFormat settings;
    private int fontId;
    private boolean ready;
    private int textX;
    private String password;
    private int[] layout;
    private long lastKeyTime;
    private int keyRepeatDelay = 500;

    public final void setFillColor(int[] color) {
        this.color = color;
        refreshDisplay();
    }

    // picks the starting key and the placeholder character for the current mode
    private void resetKeyState() {
        switch (mode) {
            case 0:
                currentKey = 9;
                keyIndex = 0;
                keyLength = 0;
                emptyChr = '0';
                break;
            case 2:
                currentKey = 0;
                keyIndex = 0;
                keyLength = 0;
                emptyChr = 'a';
                break;
            default:
                currentKey = 8;
                keyIndex = 5;
                keyLength = numChars.length - 1;
                emptyChr = '_';
                break;
        }
    }

    public TextInput(SpriteListener listener, BitmapFont f, TextFormat t, int[] layout, int columns, int[] padding) {
        this(listener, f, t, layout, columns, 9, padding);
    }

    private TextInput(SpriteListener listener, BitmapFont font, TextFormat format, int[] layout, int visibleColumns,
            int maxLength, int[] padding) {
        this.settings = format;
        this.listener = listener;
        this.maxLength = maxLength;
        this.text = new char[maxLength];
        this.cursorPos = maxLength;
        this.visibleColumns = visibleColumns;
        this.layout = layout;
        this.color = GameEngine.colorRed;
        this.ready = false;
        this.fontId = font.measureText("m", format);
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < maxLength; index++) {
            buffer.append('*');
        }
        this.password = new String(buffer);
        this.allowDelete = true;
        this.keyChars = new char[][]{{'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'},
                {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}, {'@', '.', '*', '#', '=', '-'}, {'0'}};
        this.numChars = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
                's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '@', '.', '*',
                '#', '=', '-'};
        this.mode = 1;
        resetKeyState();
        super.listener = this;
        this.textImage = GameEngine.createBlankImage((fontId + this.settings.spacing) * visibleColumns + 1, font.ascent + font.descent, 0);
        this.colorImage = GameEngine.createBlankImage((fontId + this.settings.spacing) * visibleColumns + 1, font.ascent + font.descent, 0);
        this.textSprite = new ImageSprite(this.textImage);
        this.bgSprite = new ImageSprite(this.colorImage);
        this.textLabel = new TextLabel(font, format, "", null);
        this.dimLabel = new TextLabel(font, format, "", null);
        this.container = new Animation(false);
        this.components = new Drawable[2];
        this.reset();
        if (format.getMode() == 2) {
            this.textX = this.textImage.getWidth() / 2;
        } else {
            this.textSprite.move(this.textImage.getWidth() / 2, this.textImage.getHeight() / 2);
            this.bgSprite.move(this.colorImage.getWidth() / 2, this.colorImage.getHeight() / 2);
        }
        this.backdrop = new RectSprite();
        refreshDisplay();
        this.container.setFrames(this.components);
        Sprite sprite = new Sprite(this.container);
        if (padding != null) {
            int[] bounds = sprite.getBounds();
            this.backdrop = new RectSprite(bounds[0] - padding[0], bounds[1] - padding[1],
                    bounds[0] + bounds[2] + padding[2] + padding[0],
                    bounds[3] + bounds[1] + padding[3] + padding[1]);
            this.backdrop.setColor(this.color);
            add(new Sprite(new Animation(this.backdrop)));
        } else {
            this.backdrop = new RectSprite();
        }
        add(sprite);
        this.container.speed = 2;
    }

    public final void handleKey(int iKey) {
        int key = iKey;
        if (this.state != 4) {
            return;
        }
        lastKeyTime = System.currentTimeMillis();
        int action = GameEngine.instance.getGameAction(key);
        if (action == Canvas.LEFT && key != Canvas.KEY_NUM4) {
            key = Canvas.KEY_STAR;
        } else if (action == Canvas.RIGHT && key != Canvas.KEY_NUM6) {
            key = Canvas.KEY_POUND;
        }
        switch (key) {
            case Canvas.KEY_STAR:
            case 16:
                backspace();
                refreshDisplay();
                break;
            case Canvas.KEY_POUND:
                advance();
                refreshDisplay();
                break;
            case Canvas.KEY_NUM0:
                if (mode == 0 || mode == 2) {
                    pressKey(9);
                }
                break;
            case Canvas.KEY_NUM1:
                if (allowDelete) {
                    pressKey(8);
                } else {
                    backspace();
                    refreshDisplay();
                }
                break;
            case Canvas.KEY_NUM2:
                pressKey(0);
                break;
            case Canvas.KEY_NUM3:
                pressKey(1);
                break;
            case Canvas.KEY_NUM4:
                pressKey(2);
                break;
            case Canvas.KEY_NUM5:
                pressKey(3);
                break;
            case Canvas.KEY_NUM6:
                pressKey(4);
                break;
            case Canvas.KEY_NUM7:
                pressKey(5);
                break;
            case Canvas.KEY_NUM8:
                pressKey(6);
                break;
            case Canvas.KEY_NUM9:
                pressKey(7);
                break;
        }
    }

    public final boolean isEditable() {
        return true;
    }

    public final void refreshDisplay() {
        Graphics graphics = this.textImage.getGraphics();
        graphics.setColor(this.color[0], this.color[1], this.color[2]);
        this.backdrop.setColor(this.color);
        graphics.fillRect(0, 0, this.textImage.getWidth(), this.textImage.getHeight());
        // input type 1 shows the text, otherwise it is masked with '*'
        if (this.inputType == 1) {
            this.textLabel.setText(new String(this.text, Math.max(0, cursorPos - visibleColumns),
                    Math.min(cursorPos, visibleColumns)));
        } else {
            this.textLabel.setText(new StringBuffer().append(this.password.substring(Math.max(0, this.cursorPos - this.visibleColumns), Math.min(this.cursorPos - 1, this.visibleColumns - 1))).append(this.text[this.cursorPos - 1]).toString());
        }
        this.textLabel.draw(graphics, this.textX, 0);
        this.components[0] = this.textSprite;
        Graphics dimGraphics = this.colorImage.getGraphics();
        dimGraphics.setColor(this.color[0], this.color[1], this.color[2]);
        dimGraphics.fillRect(0, 0, this.colorImage.getWidth(), this.colorImage.getHeight());
        if (this.inputType == 1) {
            this.dimLabel.setText(new String(this.text, Math.max(0, cursorPos - visibleColumns),
                    Math.min(cursorPos - 1, visibleColumns - 1)));
        } else {
            this.dimLabel.setText(this.password.substring(Math.max(0, cursorPos - visibleColumns), Math.min(cursorPos - 1, visibleColumns - 1)));
        }
        if (this.settings.getMode() == 2) {
            int offset = this.textLabel.getBounds()[2] / 2 - this.dimLabel.getBounds()[2] / 2;
            this.dimLabel.draw(dimGraphics, this.textX - offset, 0);
        } else {
            this.dimLabel.draw(dimGraphics, this.textX, 0);
        }
        this.components[1] = this.bgSprite;
        this.container.refresh();
    }

    public final void reset() {
        for (int index = 0; index < cursorPos; index++) {
            this.text[index] = 0;
        }
        this.cursorPos = 1;
        this.text[0] = emptyChr;
        this.currentKey = -2;
        this.state = 4;
        this.keyIndex = 0;
        setExpiry(1, (byte) 0);
        this.container.single = false;
    }

    public void advance() {
        if (this.text[cursorPos - 1] == emptyChr) {
            resetKeyState();
            pressKey(this.currentKey);
        }
        if (this.text[this.cursorPos - 1] > '\u0000') {
            if (this.cursorPos == this.maxLength) {
                this.currentKey = -2;
                return;
            }
            this.currentKey = -2;
            this.keyIndex = 0;
            this.keyLength = 0;
            resetKeyState();
            this.currentKey = -2;
            this.cursorPos++;
            this.text[this.cursorPos - 1] = emptyChr;
        }
        setExpiry(1, (byte) 0);
    }

    private void backspace() {
        if (cursorPos > 1 || this.text[0] != emptyChr) {
            if (this.currentKey != -2 || this.text[this.cursorPos - 1] != emptyChr) {
                this.text[this.cursorPos - 1] = emptyChr;
                this.currentKey = -2;
            } else {
                this.text[this.cursorPos - 1] = '\u0000';
                this.currentKey = -2;
                this.cursorPos--;
                this.text[this.cursorPos - 1] = emptyChr;
            }
            setExpiry(1, (byte) 0);
        }
    }

    private void pressKey(int arg) {
        if (arg != this.currentKey && this.currentKey != -2) {
            if (this.cursorPos != this.maxLength) {
                advance();
            }
            this.keyIndex = 0;
            this.currentKey = arg;
        } else if (this.currentKey != -2) {
            if (this.text[this.cursorPos - 1] != emptyChr) {
                this.keyIndex++;
            }
        } else {
            this.keyIndex = 0;
            this.currentKey = arg;
        }
        if (this.keyIndex > 0) {
            this.keyIndex %= this.keyChars[this.currentKey].length;
        } else if (this.keyIndex < 0) {
            this.keyIndex = this.keyChars[this.currentKey].length - 1;
        }
        this.text[this.cursorPos - 1] = this.keyChars[this.currentKey][this.keyIndex];
        refreshDisplay();
        if (this.keyChars[arg].length == 1) {
            setExpiry(1, (byte) 2);
        } else {
            setExpiry(24, (byte) 2);
        }
    }

    public final String getText() {
        String result;
        if (this.text[this.cursorPos - 1] != emptyChr && this.text[this.cursorPos - 1] != -2) {
            result = new String(this.text, 0, this.cursorPos);
        } else {
            result = new String(this.text, 0, this.cursorPos - 1);
        }
        return result;
    }

    public final void onDetached(Sprite caller) {
    }

    public final boolean onUpdate(Sprite caller) {
        return true;
    }

    public final boolean onTick(Sprite caller) {
        return true;
    }

    public final boolean onCollide(Sprite caller, int type, int param) {
        return true;
    }

    public final void onTimer(Sprite caller, int param) {
        switch (param) {
            case 2:
                advance();
                refreshDisplay();
                break;
            case 3:
                reset();
                refreshDisplay();
                this.state = 4;
        }
    }
}
