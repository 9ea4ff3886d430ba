/*
 * Hosts a vertically scrolling stack of items plus a list of fixed items, keeps a selection among
 * the selectable ones, routes keys and paints with full or partial redraws. Subclasses call
 * setBounds, set itemOffsetX, itemWidth and font, and then add items, which are stacked downward
 * from nextY in the order added. Each frame, handleInput offers the key state to the selected
 * item, then to the subclass's onKey, then to the built-in scrolling and selection. paint redraws
 * everything while the static needsRedraw is set and otherwise redraws only changed and dirty
 * items.
 */
package platform;

import box.Game;

import engine.Font;
import engine.Listener;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class Screen implements Listener {
    /**
     * Shared by all screens; each constructor replaces it.
     */
    public static engine.Screen surface;
    public Image backdrop;
    public int backdropX;
    public int backdropY;
    /**
     * A negative value means no fill, so paintBackground draws the backdrop image instead.
     */
    public int backColor;
    public int topMargin;
    public int bottomMargin;
    public int topPadding;
    public int bottomPadding;
    public int itemOffsetX;
    public int itemWidth;
    public Font font;
    public int scrollStep;
    public int pageStep;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Index 0 holds the scrolling items stacked by addItem, and index 1 holds the fixed items from
     * addFixedItem.
     */
    private Vector[] itemLists;
    /**
     * Forces a full repaint on the next paint, which clears it at the end.
     */
    public static boolean needsRedraw;

    // Items that need to be repainted
    public Vector dirtyItems;
    /**
     * The y for the next scrolling item; its final value also marks the content bottom that
     * Scrollbar.layout measures.
     */
    public int nextY;
    public Vector selectableItems;
    public int selectedIndex;
    public boolean hasSelectable;
    /**
     * Set once the content passes the bottom limit; scrollBy does nothing until then.
     */
    public boolean overflowing;
    public boolean keysEnabled;
    public int scrollOffset;

    // Items registered under a caller-chosen slot index
    public Item[] itemSlots;
    Scrollbar scrollbar;
    /**
     * Makes selection and scrolling wrap from one end to the other instead of stopping there.
     */
    public boolean cyclic;
    public boolean closed;
    public int status;
    public int exitCode;
    public Item spare;
    public Item activeItem;

    public Screen(engine.Screen surface) {
        itemLists = new Vector[2];
        Screen.surface = surface;
        backColor = -1;
        setBounds(0, 0, surface.getWidth(), surface.getHeight(), 0, 0, 0, 0);
        initLists();
    }

    public static void show(MIDlet midlet) {
        Display.getDisplay(midlet).setCurrent(surface);
    }

    public final void setBounds(int x, int y, int width, int height, int topMargin,
            int bottomMargin, int topPadding, int bottomPadding) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        this.topMargin = topMargin;
        this.bottomMargin = bottomMargin;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;
        // nextY is reset here, so calling setBounds after adding items stacks new items from the
        // top again.
        nextY = viewY + topPadding;
        cyclic = false;
    }

    public final void initLists() {
        for (int i = 1; i >= 0; --i) {
            itemLists[i] = new Vector();
        }

        dirtyItems = new Vector();
        selectableItems = new Vector();
        selectedIndex = 0;
        hasSelectable = false;
        overflowing = false;
        // Fixed size, so slot indices run from 0 to 99.
        itemSlots = new Item[100];
        needsRedraw = true;
        keysEnabled = true;
    }

    public final void addItem(Item item, boolean selectable, int padding, boolean inheritLayout,
            int slotIndex) {
        itemLists[0].addElement(item);
        if (inheritLayout) {
            item.x = viewX + itemOffsetX;
            item.width = itemWidth;
            item.font = font;
        }

        item.y = nextY;
        // layout runs after x, width, font and y are set and before nextY advances, since it
        // computes the height used below.
        item.layout();
        // A negative padding -n advances by n - 1 without counting this item's height
        if (padding >= 0) {
            nextY += item.height + padding;
        } else {
            nextY -= padding + 1;
        }

        // Example: viewY 0, viewHeight 200 and bottomPadding 10 mark overflow once nextY passes
        // 190.
        if (!overflowing && nextY > viewY + viewHeight - bottomPadding) {
            overflowing = true;
        }

        if (selectable) {
            selectableItems.addElement(item);
            hasSelectable = true;
        }

        if (slotIndex >= 0) {
            itemSlots[slotIndex] = item;
        }
    }

    /**
     * Unlike addItem, this neither positions the item nor advances nextY; the caller sets its
     * bounds, and scrolling never moves it.
     */
    public final void addFixedItem(Item item, int slotIndex) {
        itemLists[1].addElement(item);
        item.layout();
        if (slotIndex >= 0) {
            itemSlots[slotIndex] = item;
        }
    }

    public final Item itemAt(int index) {
        return itemSlots[index];
    }

    public final Item current() {
        return (Item) selectableItems.elementAt(selectedIndex);
    }

    public final void scrollBy(int deltaY) {
        if (!overflowing) {
            return;
        }

        int size;
        if ((size = itemLists[0].size()) > 0) {
            // maxDelta is the shift that puts the first item at viewY + topPadding, the upper
            // bound; minDelta is the shift that puts the last item's bottom at viewY + viewHeight
            // - bottomPadding, the lower bound.
            int maxDelta = viewY + topPadding - ((Item) itemLists[0].elementAt(0)).y;
            Item last = (Item) itemLists[0].elementAt(size - 1);
            int minDelta = viewY + viewHeight - bottomPadding - last.y - last.height;
            // An out-of-range shift clamps to the nearer bound, or with cyclic jumps to the
            // opposite one: a first item at y -40 with viewY and topPadding 0 gives maxDelta 40,
            // so a request of 60 becomes 40.
            if (deltaY > maxDelta) {
                if (cyclic) {
                    deltaY = minDelta;
                } else {
                    deltaY = maxDelta;
                }
            } else if (deltaY < minDelta) {
                if (cyclic) {
                    deltaY = maxDelta;
                } else {
                    deltaY = minDelta;
                }
            }

            if (deltaY != 0) {
                scrollOffset += deltaY;
                for (int i = size - 1; i >= 0; --i) {
                    ((Item) itemLists[0].elementAt(i)).y += deltaY;
                }

                if (scrollbar != null) {
                    // The scrollbar's offset moves opposite to the content.
                    scrollbar.scrollOffset -= deltaY;
                }

                needsRedraw = true;
            }
        }
    }

    public final void selectIndex(int index) {
        if (index < 0) {
            if (cyclic) {
                index = selectableItems.size() - 1;
            } else {
                index = 0;
            }
        } else if (index > selectableItems.size() - 1) {
            if (cyclic) {
                index = 0;
            } else {
                index = selectableItems.size() - 1;
            }
        }

        if (index != selectedIndex) {
            Item previous;
            // The previous item's y is read before scrollBy moves the items, so animateMove
            // receives its pre-scroll position.
            int previousY = (previous = current()).y;
            selectedIndex = index;
            Item next = current();
            int above;
            // Scrolls just enough to bring the new item inside the margins: viewY 0, topMargin 10
            // and next.y -20 give above 30, which moves the item to y 10.
            if ((above = viewY + topMargin - next.y) > 0) {
                scrollBy(above);
            } else {
                int below;
                if ((below = next.y + next.height - viewY - viewHeight + bottomMargin) > 0) {
                    scrollBy(-below);
                }
            }

            animateMove(previous, next, previousY);
            dirtyItems.addElement(previous);
            dirtyItems.addElement(next);
        }
    }

    public final void snapToIndex(int index) {
        if (index < 0) {
            if (cyclic) {
                index = selectableItems.size() - 1;
            } else {
                index = 0;
            }
        } else if (index > selectableItems.size() - 1) {
            if (cyclic) {
                index = 0;
            } else {
                index = selectableItems.size() - 1;
            }
        }

        Item previous = current();
        Item next;
        // Changes the selection without scrolling, and only when the target's bottom already lies
        // within the view; otherwise nothing changes.
        if ((next = (Item) selectableItems.elementAt(index)).y + next.height <= viewY + viewHeight) {
            int previousY = previous.y;
            selectedIndex = index;
            animateMove(previous, next, previousY);
            dirtyItems.addElement(previous);
            dirtyItems.addElement(next);
        }
    }

    public final void selectItem(Item item) {
        if (!selectableItems.contains(item)) {
            return;
        }

        selectIndex(selectableItems.indexOf(item));
    }

    public final void scrollSelection(int delta) {
        if (!hasSelectable) {
            return;
        }

        int index = selectedIndex;
        int last = selectableItems.size() - 1;
        // Forward: picks the first item from the current one whose bottom reaches current y +
        // delta, or stops at the last; when the last item is already selected it goes to index 0.
        if (delta > 0) {
            int target;
            if (index != last) {
                // With current y 100 and delta 50 the target is 150, so items ending at 120 and
                // 140 are passed and the one ending at 160 is chosen.
                for (target = current().y + delta; index < last && ((Item) selectableItems
                        .elementAt(index)).y + ((Item) selectableItems.elementAt(index)).height < target; ++index) {
                }
            } else {
                index = 0;
            }
        } else {
            // Backward: steps back while an item's top lies below the current bottom + delta; when
            // the first item is already selected it goes to the last.
            int target = current().y + current().height + delta;
            if (index != 0) {
                while (index > 0 && ((Item) selectableItems.elementAt(index)).y > target) {
                    --index;
                }
            } else {
                index = last;
            }
        }

        if (index != selectedIndex) {
            selectIndex(index);
        } else {
            // No other item falls in range, so the content scrolls by the same amount instead.
            scrollBy(-delta);
        }

    }

    public final void onStateChange() {
        needsRedraw = true;
        // These game states close the screen, which stops handleInput and drops activeItem.
        if (Game.instance.state == Game.EXIT || Game.instance.state == Game.LOADING || Game.instance.state == Game.SENDING || Game.instance.state == Game.SENT || Game.instance.state == Game.NOT_SENT) {
            closed = true;
            activeItem = null;
        }

    }

    public final void handleInput() {
        int keys;
        if (closed) {
            return;
        }

        // The subclass layout runs on every call, even when keysEnabled is false.
        layout();
        keys = surface.getKeyStates();
        if (!keysEnabled) {
            return;
        }

        if (hasSelectable
                && current().onKey(keys)) {
            // the selected item consumed the keys
        } else if (keys > 0) {
            // Reached only when no selected item consumed the keys and the state is positive; the
            // subclass's onKey gets the next chance.
            if (!onKey(keys)) {
                // Bits 0x10 and 0x1000 step toward the top: with no selection, or at the first
                // item without cyclic, the content scrolls by scrollStep; in SMS_LIST and MESSAGES
                // it scrolls, then snaps to the previous item if that item's bottom is within the
                // view.
                if ((keys & 0x10) != 0 || (keys & 0x1000) != 0) {
                    if (!hasSelectable || !cyclic && (cyclic || selectedIndex <= 0)) {
                        scrollBy(scrollStep);
                    } else if (Game.instance.state == Game.SMS_LIST
                            || Game.instance.state == Game.MESSAGES) {
                        scrollBy(scrollStep);
                        snapToIndex(selectedIndex - 1);
                    } else {
                        selectIndex(selectedIndex - 1);
                    }
                } else if ((keys & 0x20) == 0
                        && (keys & 0x40000) == 0) {
                    // 0x40 and 0x4000 page up and 0x80 and 0x10000 page down; at the ends without
                    // cyclic they scroll the content, and otherwise they move the selection by
                    // pageStep, or by one item in SMS_LIST and MESSAGES.
                    if ((keys & 0x40) != 0 || (keys & 0x4000) != 0) {
                        if (!hasSelectable || !cyclic && (cyclic || selectedIndex <= 0)) {
                            scrollBy(pageStep);
                        } else if (Game.instance.state == Game.SMS_LIST
                                || Game.instance.state == Game.MESSAGES) {
                            selectIndex(selectedIndex - 1);
                        } else {
                            scrollSelection(-pageStep);
                        }
                    } else if ((keys & 0x80) != 0 || (keys & 0x10000) != 0) {
                        if (!hasSelectable || !cyclic && (cyclic || selectedIndex >= selectableItems.size() - 1)) {
                            scrollBy(-pageStep);
                        } else if (Game.instance.state == Game.SMS_LIST
                                || Game.instance.state == Game.MESSAGES) {
                            selectIndex(selectedIndex + 1);
                        } else {
                            scrollSelection(pageStep);
                        }
                    }
                } else if (!hasSelectable || !cyclic && (cyclic || selectedIndex >= selectableItems.size() - 1)) {
                    // Keys with 0x20 or 0x40000 step toward the bottom, mirroring the upward
                    // branch.
                    scrollBy(-scrollStep);
                } else if (Game.instance.state == Game.SMS_LIST
                        || Game.instance.state == Game.MESSAGES) {
                    scrollBy(-scrollStep);
                    snapToIndex(selectedIndex + 1);
                } else {
                    selectIndex(selectedIndex + 1);
                }

            }
        }
    }

    private void paintBackground(Graphics g) {
        if (backColor >= 0) {
            g.setColor(backColor);
            g.fillRect(0, 0, surface.getWidth(), surface.getHeight());
        } else if (backdrop != null) {
            g.drawImage(backdrop, backdropX, backdropY, 0);
        }

    }

    public final void paint(Graphics g) {
        int width = surface.getWidth();
        int height = surface.getHeight();
        if (closed) {
            // A closed screen repaints fully only when exitCode is 0; any other code suppresses
            // needsRedraw.
            if (exitCode == 0) {
                needsRedraw = true;
            } else {
                needsRedraw = false;
            }
        }

        if (needsRedraw) {
            g.setClip(0, 0, width, height);
            paintBackground(g);
        }

        paintContent(g);

        // Walks from the last item upward: items starting below the view are skipped, and the
        // first one ending at or above viewY stops the walk.
        for (int i = itemLists[0].size() - 1; i >= 0; --i) {
            Item item;
            if ((item = (Item) itemLists[0].elementAt(i)).y >= viewY + viewHeight) {
                continue;
            }

            if (item.y + item.height <= viewY) {
                break;
            }

            // Polled only for items at least partly in view, so off-screen items keep their change
            // flag. Items marked dirty, such as the old and new selection, are repainted too.
            boolean changed = item.pollChanged();

            if (item.visible && (needsRedraw || changed || dirtyItems.contains(item))) {
                // On partial redraws a clipped item gets its background repainted inside its own
                // rectangle before it is drawn over.
                if (!needsRedraw && item.clipped) {
                    g.setClip(item.x, item.y, item.width, item.height);
                    paintBackground(g);
                    g.setClip(0, 0, width, height);
                }

                // A change the item reports itself also repaints the subclass header.
                if (changed) {
                    paintHeader(g);
                }

                item.paint(g);
            }
        }

        // Fixed items are polled every frame, whatever their position.
        for (int i = itemLists[1].size() - 1; i >= 0; --i) {
            Item item;
            boolean changed = (item = (Item) itemLists[1].elementAt(i)).pollChanged() || dirtyItems.contains(item);
            if (item.visible && (needsRedraw || changed)) {
                if (!needsRedraw && item.clipped) {
                    g.setClip(item.x, item.y, item.width, item.height);
                    paintBackground(g);
                    g.setClip(0, 0, width, height);
                }

                item.paint(g);
            }
        }

        // Dirty marks last one frame; both item loops above read them.
        dirtyItems = new Vector();
        Game.instance.repaintPending = false;
        needsRedraw = false;
    }

    public abstract void paintContent(Graphics g);

    public abstract void paintHeader(Graphics g);

    public abstract void layout();

    public abstract boolean onKey(int keys);

    /**
     * previousY is the old selection's y before any scroll that the selection change caused.
     */
    public abstract void animateMove(Item previous, Item next, int previousY);

    public void onEnter() {
    }
}
