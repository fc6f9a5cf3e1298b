import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class TextInputField {
	public int caret;
	private int drawX;
	private int drawY;
	private int topLine;
	private int caretLine;
	private StringBuffer text;
	private static int maxVisibleLines;
	public final int layoutMode;
	public boolean inlineSuggest;
	public int[] selection;
	private volatile Object[] lines;
	private int visibleLineCount;

	private final boolean hasIcon;

	public static int savedMode = -1;
	private int suggestionIndex;
	private int scrollOffset;
	private Vector suggestionValues;

	private int scrollShift;
	private int dragStartY;
	private int dragAnchor;

	private int slideStartWidth;
	private int initialHeight = -1;
	private int savedY;

	private static Vector suggestions;
	private static Vector labelCache;

	private final int slideMode;

	private final PanelLayout itemHolder;
	public final PanelLayout screen;
	public final InputItem host;

	private final int fontHeight;
	private int popupHeight;
	private final int lineStep;
	public VirtualKeyPanel keyPanel;

	private static char[] pendingChars;
	private static int pendingCharIndex;
	private int caretX;
	private int prefixWidth;
	private int pendingWidth;
	private int lastKey;
	private int pendingKey;
	private long lastActionTime;
	private int iconWidth;
	private int textAreaWidth;
	private int wrapWidth;
	private boolean hintVisible;
	private boolean wasTyping;
	private boolean shiftPending;
	private boolean capsPending;

	private static Image indicatorImage;
	private static Image defaultImage;
	private boolean dimmed;
	private int constraints;
	private int inputType;
	private boolean dirty;
	private boolean selectionActive;
	private boolean dragged;

	private volatile char[] chars;
	private int suggestionCount;
	private int totalSuggestions;
	private int listViewHeight;
	private int listTop;

	private boolean firstDraw;

	public TextInputField(PanelLayout layout, PanelLayout itemState, int suggestionCap) {
		this.screen = layout;
		this.itemHolder = itemState;

		this.host = Config.editedItem;
		if (host != null) {
			constraints = host.getConstraints();
			inputType = host.type;
			if (inputType == 2) {
				Config.listValueList = new Vector(Config.listValues.length);
				for (int i = 0; i < Config.listValues.length; i++) {
					Config.listValueList.addElement(Config.listValues[i]);
				}
			}
		}

		this.suggestionIndex = -1;
		this.lastKey = Integer.MAX_VALUE;
		this.pendingKey = -1;

		setCaret(0);
		selection = null;
		this.fontHeight = Config.fontHeight(0, true);
		suggestionValues = new Vector();
		if (suggestions != null) {
			suggestions.removeAllElements();
		} else {
			suggestions = new Vector();
		}
		if (labelCache != null) {
			labelCache.removeAllElements();
		} else {
			labelCache = new Vector();
		}

		if (suggestionCap == 0x40) {
			inlineSuggest = true;

			if (savedMode != -1) {
				Config.inputMode = savedMode;
				savedMode = -1;
			}
			if (constraints == TextField.URL) {
				savedMode = Config.inputMode;
				Config.inputMode = 0;
			} else if (constraints == TextField.NUMERIC) {
				savedMode = Config.inputMode;
				Config.inputMode = 4;
			}
			if (host == null || host.multiLine) {
				this.layoutMode = 1;
				this.lineStep = fontHeight;
			} else {
				this.layoutMode = 0;
				this.lineStep = 1 + fontHeight;
			}
		} else {
			this.layoutMode = 0;
			this.lineStep = 1 + fontHeight;
			savedMode = Config.inputMode;
			Config.inputMode = 0;
		}
		Browser.instance.markInputMode(12362 + Config.inputMode);

		if (inputType == 3) {
			indicatorImage = defaultImage = ImageRes.images[68];
		} else {
			indicatorImage = defaultImage = ImageRes.images[67];
		}
		this.hasIcon = Cleanup.screenWidth > 128;

		maxVisibleLines = Config.clamp(Config.textAreaLines, 1, (this.screen.height - 5) / (1 + fontHeight));
		if (layoutMode == 1 && host != null) {
			popupHeight = fontHeight * maxVisibleLines + 5;
		} else {
			popupHeight = Config.max(fontHeight, defaultImage.getHeight()) + 5;
		}

		if (inlineSuggest && inputType != 3 && inputType != 6) {
			slideMode = layoutMode == 0 ? -1 : 2;
		} else if (itemHolder.page != null && Config.pageCode(itemHolder.page.address) == 45056 && inputType != 6) {
			slideMode = 1;
		} else {
			slideMode = 0;
		}

		if (inlineSuggest && host != null) {
			this.text = new StringBuffer(host.getValue());
			dirty = true;
			relayout();
			setCaret(text.length());
		} else if (itemHolder.page != null && itemHolder.page.address != null
				&& Config.pageCode(itemHolder.page.address) == -1
				&& !itemHolder.page.address.startsWith("myopera:")
				&& !itemHolder.page.address.startsWith("feed:")
				&& !itemHolder.page.address.startsWith("sk:")) {

			this.text = new StringBuffer(itemHolder.page.address);
			dirty = true;
			relayout();
			this.selection = new int[] { 0, text.length() };
		} else {
			String initialValue = Config.addressText();
			if (slideMode == 1) {
				itemHolder.page.setAddressActive(true);
				Object stored;
				if ((stored = itemHolder.page.state.get("o:a")) != null && stored instanceof String) {
					initialValue = (String) stored;
				}
			}
			this.text = new StringBuffer(initialValue);
			dirty = true;
			relayout();
			setCaret(text.length());
		}
		layout.slideStart = (int) System.currentTimeMillis();
		Cleanup.stopPageMotion();
		if (slideMode == 2) {
			layout.slideHeight = -popupHeight;
			layout.slideX = 0;
			layout.slideY = 0;
			layout.slideWidth = 0;
		} else if (slideMode == 0) {
			layout.slideY = -popupHeight - 9;
			layout.slideX = 0;
			layout.slideHeight = 0;
			layout.slideWidth = 0;
		} else if (slideMode == 1) {
			if (inputType == 3) {
				this.slideStartWidth = itemHolder.page.grid.gridWidth() / 24 * 5;
				layout.slideX = -this.screen.width + this.slideStartWidth;
			} else {
				this.slideStartWidth = itemHolder.page.grid.gridWidth() / 24 * 18;
			}
			layout.slideWidth = -this.screen.width + this.slideStartWidth;
			layout.slideY = 0;
			layout.slideHeight = 0;
		} else {
			layout.slideWidth = 0;
			layout.slideX = 0;
			layout.slideY = 0;
			layout.slideHeight = 0;
		}
		firstDraw = true;
		hintVisible = true;

		if (Config.onScreenKeyboard && Config.touchScreen) {
			this.keyPanel = new VirtualKeyPanel(this);
		}
	}

	public final void reposition() {
		if (Browser.instance.layoutChanged && itemHolder.page != null
				&& this.keyPanel != null) {

			int prev = itemHolder.page.contentHeight;
			itemHolder.page.layout();
			int current;
			if ((current = itemHolder.page.contentHeight) - prev != 0) {
				itemHolder.scrollY -= current - prev;
			}
			keyPanel.updateLayout();
		}
		int oldY = itemHolder.scrollY;
		int oldMax = maxVisibleLines;
		maxVisibleLines = Config.clamp(Config.textAreaLines, 1, (screen.height - 5) / (1 + fontHeight));
		dirty = oldMax != maxVisibleLines;
		if (layoutMode == 1 && this.host != null) {
			popupHeight = fontHeight * maxVisibleLines + 5;
		} else {
			popupHeight = Config.max(fontHeight, defaultImage.getHeight()) + 5;
		}
		if (inlineSuggest && inputType != 3 && inputType != 6) {
			if (this.initialHeight == -1) {
				this.initialHeight = popupHeight;
				this.savedY = screen.y;
			}
			boolean extraShown = true;
			if (screen.pageView.page != null) {
				extraShown = screen.pageView.width <= screen.pageView.page.contentWidth;
			}
			int screenBottom = Cleanup.screenHeight
					- (Browser.instance.softKeysShown() ? Cleanup.softKeyHeight : 0)
					- (extraShown ? Config.scrollbarSize : 0) - 8;
			if (this.keyPanel != null) {
				screenBottom -= keyPanel.panelTop;
			}
			oldY -= 2;
			screen.y = Config.max(oldY, savedY);
			// move the field up until it sits above the bottom edge
			while (screen.y + popupHeight > screenBottom
					&& screen.y > savedY) {
				screen.y--;
			}
		} else {
			savedY = 0;
		}
		screen.width = screen.pageView.usableWidth;
		this.screen.usableWidth = this.screen.innerWidth = this.screen.width - Config.scrollbarSize;
		if (suggestions != null && !suggestions.isEmpty()) {
			updateSuggestions(false);
		}
		relayout();
	}

	// multi-tap: the pending character is committed when forced or after a second of idle time
	public final boolean commitPendingChar(boolean keepBackspace) {
		if (pendingKey != -1
				&& (keepBackspace || System.currentTimeMillis() - this.lastActionTime >= 1000L)) {

			if (pendingKey != 10
					|| (layoutMode != 0 && this.constraints != TextField.URL)) {
				text.insert(caret, (char) pendingKey);
				dirty = true;
				caret++;
				relayout();
			}
			pendingKey = -1;
			hintVisible = false;
			shiftPending = false;
			return true;
		}
		if (hintVisible && System.currentTimeMillis() - this.lastActionTime >= 1000L) {
			hintVisible = false;
		}
		return false;
	}

	public final void setText(String value) {
		this.text = new StringBuffer(value);
		updateChars();
		dirty = true;
		updateSuggestions(true);
		setCaret(text.length());
		relayout();
	}

	public final void updateSuggestions(boolean resetSelection) {
		if (inlineSuggest && inputType != 2 && inputType != 3) {
			return;
		}
		suggestions = new Vector();
		suggestionValues = new Vector();
		String current = new String(text);

		if (inputType == 2) {
			collectSuggestions(current, Config.listValueList);
		} else if (inputType == 3) {
			collectSuggestions(current, Config.pastSearches);
		} else if (text.length() > 0) {
			if (current.indexOf(' ') < 0) {
				collectSuggestions(current, Config.typedAddresses);
				collectSuggestions(current, Config.bookmarks);
				collectSuggestions(current, Config.visitedPages);
				collectSuggestions(current, Config.startPage.speedDial);

				if (text.length() == 1 && text.charAt(0) == 'w') {
					suggestions.insertElementAt("www.", 0);
					suggestionValues.insertElementAt(null, 0);
				}
				int dotIdx = current.indexOf('.');
				int wwwIdx = current.indexOf("www.");
				if (Config.domainEndings.length() > 0
						&& text.charAt(text.length() - 1) == '.'
						&& (dotIdx != text.length() - 1 || dotIdx < 3
								|| wwwIdx == -1 || wwwIdx == dotIdx - 4)
						&& current.indexOf('/', dotIdx) == -1
						&& current.indexOf(' ') == -1) {
					int start = 0;
					int comma;
					while ((comma = Config.domainEndings.indexOf(',', start)) != -1) {
						suggestions.insertElementAt(
								Config.completeDomain(current, Config.domainEndings.substring(start, comma)), 0);
						suggestionValues.insertElementAt(null, 0);
						start = comma + 1;
					}
				}
			}
			suggestions.addElement(Config.getText(158, text.toString()));
			Object[] custom = Config.entry(Config.searchEngines, 0);
			suggestionValues.addElement(custom != null ? custom[2] : null);
		} else {
			collectSuggestions(current, Config.typedAddresses);
		}

		if (!suggestions.isEmpty()) {
			if (resetSelection) {
				if (suggestions.size() > 2 || current.indexOf(' ') >= 0) {
					this.suggestionIndex = 0;
				} else {
					this.suggestionIndex = -1;
				}
				this.scrollOffset = 0;
			}
		} else {
			suggestionIndex = -1;
			scrollOffset = 0;
		}
		labelCache = new Vector();
		labelCache.setSize(suggestions.size());
	}

	private void collectSuggestions(String query, Vector source) {

		int inserted = 0;

		for (int idx = 0; idx < source.size(); idx++) {
			String entry;
			Object metadata = null;

			if (source == Config.typedAddresses) {
				entry = (String) source.elementAt(idx);
			} else if (source != Config.listValueList && source != Config.pastSearches) {
				entry = (String) Config.entry(source, idx)[0];
				metadata = Config.entry(source, idx)[2];
			} else {
				entry = (String) source.elementAt(idx);
				inserted = 1;
			}
			int pos = inserted != 0 ? -1 : entry.indexOf("://");
			int wwwPos = inserted != 0 ? -1 : entry.indexOf("www.");
			int httpSkip = 0;

			if (inserted == 0 && Config.matchesAt(entry, "http://", 0)
					&& !Config.matchesAt(query, "http://", 0)) {
				httpSkip = 7;
			}

			int matchOffset = -1;
			if (query.length() == 0) {
				matchOffset = 0;
			} else if (Config.matchesAt(entry, query, httpSkip)) {
				matchOffset = 0;
			} else if (wwwPos == 0
					&& Config.matchesAt(entry, query, httpSkip + 4)) {
				matchOffset = 4;
			} else if (pos == -1) {
				// no scheme
			} else if (Config.matchesAt(entry, query, pos + 3)) {
				matchOffset = pos + 3;
			} else if (wwwPos == pos + 3
					&& Config.matchesAt(entry, query, wwwPos + 4)) {
				matchOffset = wwwPos + 7;
			}

			if (matchOffset != -1 || query.length() == 0) {
				if (!entry.equals("www.")) {

					String cleaned;
					int cutStart = 0;
					int cutEnd = 0;
					if (inserted == 0) {
						int slash;
						if ((slash = entry.indexOf('/')) != -1
								&& Character.isDigit(entry.charAt(0))) {
							cutStart = 1 + slash;
						}
						if (Config.matchesAt(entry, "http://", cutStart)) {
							cutStart += 7;
						}
						if (entry.charAt(entry.length() - 1) == '/'
								&& entry.indexOf('/', pos != -1 ? pos + 3 : cutStart) == entry.length() - 1) {
							cutEnd = 1;
						}
					}
					cleaned = entry.substring(cutStart, entry.length() - cutEnd);

					int pos2 = inserted != 0 ? -1 : cleaned.indexOf("://");
					String queryMatch = pos2 == -1 ? cleaned : cleaned.substring(pos2 + 3);

					// keep the list sorted by address without scheme
					int k;
					for (k = 0; k < suggestions.size(); k++) {
						String cmp = (String) suggestions.elementAt(k);
						int pos3 = inserted != 0 ? -1 : cmp.indexOf("://");
						String cmp2 = pos3 != -1
								? cmp.substring(pos3 + 3)
								: cmp;
						int comp1 = cleaned.compareTo(cmp);
						int comp2 = queryMatch.compareTo(cmp2);

						if (comp1 == 0) {
							break;
						}
						if (comp2 < 0
								|| (comp2 == 0
										&& ((comp1 < 0 && pos3 != -1) || pos2 == -1))) {

							suggestions.insertElementAt(cleaned, k);
							suggestionValues.insertElementAt(metadata, k);
							break;
						}
					}
					if (k == suggestions.size()) {
						suggestions.addElement(cleaned);
						suggestionValues.addElement(metadata);
					}
				}
			}
			if (suggestions.size() > 50) {
				suggestions.removeElementAt(suggestions.size() - 1);
				suggestionValues.removeElementAt(suggestionValues.size() - 1);
			}
		}
	}

	private int paintScrollbar(Graphics g, int areaTop, int availableWidth) {
		int trackTop;
		int trackBottom = (trackTop = areaTop + (layoutMode == 1 ? 0 : listTop) + 2)
				+ (layoutMode == 1 ? popupHeight - 2 : listViewHeight) - 2;
		int barX = screen.x + screen.innerWidth - 4;
		int barWidth = Config.scrollbarSize;

		if (Browser.instance.scrollbarShownSince != -1L) {
			barWidth = 4;
			barX -= 4;
		} else if (barWidth != 0) {
			Config.drawScrollbarTrack(g, barX, trackTop - 1, barWidth, trackBottom - trackTop + 1, true, false);
		}
		int remaining = availableWidth - barWidth - 1;
		if (barWidth != 0) {
			Config.drawScrollbarThumb(g, barX, areaTop + (layoutMode == 1 ? lineThumbY() : suggestionThumbY()), barWidth - 1,
					(layoutMode == 1 ? lineThumbHeight() - 2 : suggestionThumbHeight()) - 2, true);
		}
		return remaining;
	}

	public final void onDrag(int y) {
		int oldTop = topLine;

		if (layoutMode == 1) {
			if (screen.dragMode == 2) {
				topLine = Config.clamp(
						dragAnchor + (lines.length - visibleLineCount) * (y - screen.dragStartY) / (popupHeight - lineThumbHeight()),
						0,
						lines.length - visibleLineCount);
			} else if (screen.dragMode == 0 && y > screen.slideY + 8
					&& Config.abs(y - dragStartY) > 6) {
				dragged = true;
				topLine = Config.clamp(
						dragAnchor - 2 * (y - dragStartY) / lineStep,
						0,
						lines.length - visibleLineCount);
			} else {
				if (screen.dragMode != 0 || y < screen.slideY + 8
						|| y > screen.slideY + 8 + popupHeight
						|| Config.abs(y - dragStartY) <= fontHeight >> 1) {
					screen.repaint();
					return;
				}
				dragged = true;
				topLine = Config.clamp(
						dragAnchor - 2 * (y - dragStartY) / lineStep,
						0,
						lines.length - maxVisibleLines);
			}
			if (topLine != oldTop) {
				drawY += (oldTop - topLine) * fontHeight;
			}
		} else if (screen.dragMode == 2) {
			scrollOffset = Config.clamp(
					dragAnchor + (suggestions.size() - totalSuggestions) * (y - screen.dragStartY) / (listViewHeight - suggestionThumbHeight()),
					0,
					suggestions.size() - totalSuggestions);
		} else if (screen.dragMode == 0 && y > listTop
				&& Config.abs(y - dragStartY) > 6) {
			dragged = true;
			scrollOffset = Config.clamp(
					dragAnchor - 2 * (y - dragStartY) / lineStep,
					0,
					suggestions.size() - totalSuggestions);
		}
		screen.repaint();
	}

	public final void onPointerReleased(int x, int y) {
		if (y - screen.y < listTop && dragStartY < listTop) {
			if (inlineSuggest && dragged) {
				screen.repaint();
				dragged = false;
				return;
			}
			if (!inlineSuggest && (selection != null || suggestions.isEmpty())) {
				if (!selectionActive) {
					updateSuggestions(true);
				}
				relayout();
			} else if (suggestionIndex >= 0 && suggestionIndex < suggestions.size() - 1) {
				text = new StringBuffer((String) suggestions.elementAt(suggestionIndex));
				dirty = true;
				updateSuggestions(true);
				relayout();
			}
			if (!dragged) {
				int idx;
				if (layoutMode == 0) {
					idx = 0;
					int drawStart = screen.x + 4 + iconWidth + scrollShift;
					while (idx < chars.length
							&& Config.charsWidth(0, chars, 0, idx, true) + (PanelLayout.charWidth(0, chars[idx], true) >> 1) + drawStart < x) {
						idx++;
					}
				} else {
					idx = findCharIndex(x - screen.x - 4 - iconWidth, y - screen.y - screen.slideY - 8);
				}
				setCaret(idx);
			}
			suggestionIndex = -1;
			relayout();
			extendSelection();
			screen.repaint();
			dragged = false;
			return;
		}
		if (!dragged) {
			int startRow = (dragStartY - listTop) / lineStep;
			int row = (y - screen.y - listTop) / lineStep;
			if (startRow == row && row >= 0 && row < totalSuggestions) {
				if (suggestionIndex == row + scrollOffset) {
					onKey(-5, 0, null, false);
				} else {
					suggestionIndex = row + scrollOffset;
					relayout();
				}
			}
			screen.repaint();
		}
		dragged = false;
	}

	public final void onPointerPressed(int x, int y) {
		dragged = false;
		if (pendingKey != -1 && commitPendingChar(true)) {
			updateSuggestions(true);
			relayout();
			screen.dragMode = -1;
			return;
		}

		if (x >= screen.x + screen.innerWidth - 4
				&& x <= screen.x + screen.innerWidth - 4 + Config.scrollbarSize) {
			Browser.instance.dragScrolling = false;
			Browser.instance.stopScrolling();
			if (layoutMode == 1) {
				if (y < lineThumbY()) {
					screen.dragMode = 1;
					topLine = Config.max(0, topLine - (maxVisibleLines - 1));
					Browser.instance.repeatScroll(Integer.MAX_VALUE, true);
				} else if (y >= lineThumbY() + lineThumbHeight()) {
					screen.dragMode = 3;
					topLine = Config.min(lines.length - visibleLineCount, topLine + (maxVisibleLines - 1));
					Browser.instance.repeatScroll(Integer.MAX_VALUE, true);
				} else {
					screen.dragMode = 2;
					screen.dragStartY = y;
					dragAnchor = topLine;
				}
			} else {
				if (inlineSuggest && inputType != 2 && inputType != 3
						|| totalSuggestions >= suggestions.size()) {
					return;
				}
				if (y < suggestionThumbY()) {
					screen.dragMode = 1;
					scrollOffset = Config.max(0, scrollOffset - (suggestionCount - 1));
				} else if (y < suggestionThumbY() + suggestionThumbHeight()) {
					screen.dragMode = 2;
					screen.dragStartY = y;
					dragAnchor = scrollOffset;
				} else {
					screen.dragMode = 3;
					scrollOffset = Config.min(suggestions.size() - totalSuggestions, scrollOffset + (suggestionCount - 1));
				}
			}
		} else {
			screen.dragMode = 0;
			dragStartY = y;
			if (layoutMode == 0) {
				dragAnchor = scrollOffset;
			} else {
				dragAnchor = topLine;
			}
		}
	}

	private int findCharIndex(int needX, int needY) {
		int result = caret;
		for (int idx = topLine; idx < Config.min(lines.length, topLine + maxVisibleLines); idx++) {
			if (needY < fontHeight * (idx - topLine)
					|| needY > fontHeight * (idx - topLine + 1)) {
				continue;
			}
			int lineStart = ((int[]) lines[idx])[0];
			int lineEnd = ((int[]) lines[idx])[1];
			for (result = lineStart; (result < lineEnd && Config.charsWidth(0, chars, lineStart, result - lineStart, true) + (PanelLayout.charWidth(0, chars[result], true) >> 1) < needX); result++) {
			}
			break;
		}
		return result;
	}

	public final boolean containsPoint(int px, int py) {
		if ((px >= screen.x) && (px <= screen.x + screen.width)
				&& (py >= screen.y)
				&& (py <= screen.y + listTop + listViewHeight)) {
			return true;
		}
		return false;
	}

	public final int getInputType() {
		return inputType;
	}

	public final int suggestionThumbY() {
		if (scrollOffset < 0) {
			return listTop + 1;
		}
		return listTop + 1 + (((listViewHeight - suggestionThumbHeight())
				* scrollOffset) / (suggestions.size() - totalSuggestions));
	}

	private int lineThumbY() {
		if (topLine < 0) {
			return 0;
		}
		return 1 + (((popupHeight - lineThumbHeight()) * topLine) / (lines.length - visibleLineCount));
	}

	public final int suggestionThumbHeight() {
		return Config.max((listViewHeight * totalSuggestions)
				/ suggestions.size(), Config.touchScreen ? Config.max(listViewHeight >> 3, 5) : 5);
	}

	private int lineThumbHeight() {
		return popupHeight * visibleLineCount / lines.length;
	}

	public final void relayout() {
		updateChars();
		textAreaWidth = screen.width - 10;
		iconWidth = hasIcon && (inputType == 3 || !inlineSuggest) ? defaultImage.getWidth() + 5 : 2;
		int searchIconW = PanelLayout.charWidth(0, 'M', true) + 2;
		wrapWidth = textAreaWidth - iconWidth - screen.x - searchIconW - Config.scrollbarSize;
		rebuildLines();
		setCaret(Config.min(caret, text.length()));
		prefixWidth = Config.stringWidth(0, screen.text, true);
		pendingWidth = pendingKey != -1 ? PanelLayout.charWidth(0, (char) pendingKey, true) : 0;
		caretX = Config.charsWidth(0, chars, 0, caret, true);
		listTop = popupHeight + 4;
		suggestionCount = (screen.height - screen.y + Browser.instance.extraListHeight - listTop - 7) / lineStep;
		this.totalSuggestions = Config.min(suggestionCount, suggestions.size());
		listViewHeight = 1 + totalSuggestions * lineStep;
		byte[] suggValue;
		if ((suggValue = suggestionIndex >= 0 && suggestionIndex < suggestions.size() - 1
				? (byte[]) suggestionValues.elementAt(suggestionIndex) : null) == null) {
			indicatorImage = defaultImage;
		} else {
			indicatorImage = Config.icon(suggValue, suggValue);
		}
		scrollShift = layoutMode == 0 ? Config.clamp(scrollShift, -caretX, textAreaWidth - iconWidth - searchIconW - caretX - pendingWidth) : 0;
		scrollShift = layoutMode == 0 ? Config.max(scrollShift, Config.min(0, textAreaWidth - iconWidth - searchIconW - prefixWidth)) : 0;
		scrollOffset = Config.clamp(scrollOffset, suggestionIndex - totalSuggestions + 1, Config.clamp(suggestionIndex, 0, suggestions.size() - totalSuggestions));

		if (pendingKey == -1) {
			dimmed = inputType == 6 && Config.hasText(screen.text) && ImageRes.find(itemHolder, screen.text, true);
		}
	}

	private void updateChars() {
		screen.text = text.toString();
		chars = new char[text.length()];
		if ((constraints & TextField.PASSWORD) == 0) {
			text.getChars(0, text.length(), chars, 0);
		} else {
			// password field: show only asterisks
			int idx = text.length();
			while (--idx >= 0) {
				chars[idx] = '*';
			}
		}
	}

	private void rebuildLines() {
		if ((dirty || lines == null) && chars != null) {
			if (layoutMode == 0) {
				lines = new Object[] { new int[] { 0, chars.length } };
			} else {
				lines = Config.wrapLines(chars, 0, chars.length, wrapWidth, wrapWidth, Config.wrapFont);
			}
			if (lines.length == 0) {
				lines = new Object[] { new int[] { 0, 0 } };
			}
			visibleLineCount = Config.min(lines.length, maxVisibleLines);
			dirty = false;
		}
	}

	private void updateCaretPosition(boolean updateScroll) {
		int[] position = getCaretLocation();
		drawX = screen.x + 4 + iconWidth + position[0];
		drawY = screen.y + screen.slideY + 8 + position[1];
		caretLine = position[2];
		if (updateScroll) {
			topLine = Config.clamp(topLine, caretLine - visibleLineCount + 1, Config.clamp(caretLine, 0, lines.length - visibleLineCount));
		}
		drawY -= topLine * fontHeight;
	}

	private int[] getCaretLocation() {
		int lineX = 0;
		int lineY = 0;
		int lineIdx = 0;
		int visIdx = -1;
		for (int idx = 0; lines != null && idx < lines.length; idx++) {
			int start = ((int[]) lines[idx])[0];
			int end = ((int[]) lines[idx])[1];
			if (caret >= start && caret <= end) {
				lineX = Config.charsWidth(0, chars, start, caret - start, true);
				lineY = fontHeight * idx;
				lineIdx = idx;
				visIdx = idx;
				break;
			}
		}
		return new int[]{lineX, lineY, lineIdx, visIdx};
	}

	private int findLineBoundary(boolean up) {
		int result = caret;
		int pixelX = drawX - screen.x - 4 - iconWidth;
		int prevStart;
		int nextEnd;
		if (up && caretLine > 0) {
			prevStart = ((int[]) lines[caretLine - 1])[0];
			nextEnd = ((int[]) lines[caretLine - 1])[1];
		} else {
			if (up || caretLine >= lines.length - 1) {
				return result;
			}
			prevStart = ((int[]) lines[caretLine + 1])[0];
			nextEnd = ((int[]) lines[caretLine + 1])[1];
		}
		result = prevStart;
		if (pixelX != 0 && prevStart != nextEnd) {
			while (++result < nextEnd
					&& Config.charsWidth(0, chars, prevStart, result - prevStart, true) < pixelX) {
			}
		}
		return result;
	}

	public final void animate() {
		if (slideMode == 0) {
			screen.slideY = Config.slide(screen.slideY, -popupHeight, 0,
					screen.slideStart, 300L, false);
		} else if (slideMode == 2) {
			screen.slideHeight = Config.slide(screen.slideHeight, -popupHeight, 0,
					screen.slideStart, 300L, false);
		} else if (slideMode == 1) {
			screen.slideWidth = Config.slide(screen.slideWidth, -screen.width + slideStartWidth, 0,
					screen.slideStart, 300L, false);
			if (inputType == 3) {
				screen.slideX = -screen.slideWidth;
			}
		}
		if (slideMode == -1
				|| (slideMode == 2 && screen.slideHeight == 0)
				|| (slideMode == 1 && screen.slideWidth == 0)
				|| (slideMode == 0 && screen.slideY == 0)) {
			updateCaretPosition(firstDraw);
			firstDraw = false;
		}

		if (this.keyPanel != null) {
			VirtualKeyPanel vp = this.keyPanel;
			vp.offset = Config.slide(vp.offset, -vp.panelHeight, 0, vp.owner.screen.slideStart, 300L, false);
		}
	}

	public final void paint(Graphics g) {
		int offsetX;
		int offsetY;
		offsetX = screen.x + screen.slideX;

		offsetY = screen.y + screen.slideY;
		int height = popupHeight + screen.slideHeight;
		int width = screen.width + screen.slideWidth;
		textAreaWidth = width - 10;
		if (screen.ticker == null) {
			screen.ticker = new DelayedAction(33);
			screen.ticker.target = screen;
			Browser.instance.timer.schedule(screen.ticker, 100L, 100L);
		}

		int shade = 200;
		if (inlineSuggest && inputType != 3 && inputType != 6) {
			Config.fillGradient(g, offsetX + 1, offsetY + 3, width - 2, height + 5, Config.colors[52], Config.colors[53]);
		} else {
			Config.fillBox(g, offsetX, offsetY, width, height + 9, 0xfff0f0f0, true);

			if (!Config.plainGraphics) {
				// grey gradient along the right edge
				for (int lineX = width + offsetX - 1; lineX >= 0 && shade <= 240; lineX--, shade++) {
					g.setColor(0xff000000 | shade << 16 | shade << 8 | shade);
					g.drawLine(lineX, offsetY, lineX, offsetY + height + 8);
				}
			}

			if (screen.pageView.page != null
					&& Config.pageCode(screen.pageView.page.address) != 45056
					&& Browser.instance.pageSnapshot != null) {
				Config.clipTo(g, offsetX, offsetY, width, screen.height);
				g.drawImage(Browser.instance.pageSnapshot, offsetX, offsetY + height + 9, 0);
				Config.restoreClip(g);
			}
		}

		Config.fillBox(g, offsetX + 4, offsetY + 6, textAreaWidth + 2, height - 2, dimmed ? (Config.colors[71] & 0xCCCCCC) : Config.colors[71], true);

		g.setColor(0xfdb0b0b0);

		g.drawLine(offsetX + 3 + 2, offsetY + 5, offsetX + 3 + 2 + textAreaWidth, offsetY + 5);
		g.drawLine(offsetX + 3 + 2, offsetY + 5 + height - 1, offsetX + 3 + 2 + textAreaWidth, offsetY + 5 + height - 1);
		g.drawLine(offsetX + 3, offsetY + 2 + 5, offsetX + 3, offsetY + 2 + 5 + height - 4);
		g.drawLine(offsetX + 3 + textAreaWidth + 4 - 1, offsetY + 2 + 5, offsetX + 3 + textAreaWidth + 4 - 1, offsetY + 2 + 5 + height - 4);

		g.setColor(0xfdbebebe);
		g.drawLine(offsetX + 3, offsetY + 1 + 5, offsetX + 3 + 1, offsetY + 1 + 5);
		g.drawLine(offsetX + 3 + 1, offsetY + 5, offsetX + 3 + 1, offsetY + 5);
		g.drawLine(offsetX + 3, offsetY + 5 + height - 2, offsetX + 3 + 1, offsetY + 5 + height - 2);
		g.drawLine(offsetX + 3 + 1, offsetY + 5 + height - 1, offsetX + 3 + 1, offsetY + 5 + height - 1);
		g.drawLine(offsetX + 3 + textAreaWidth + 4 - 2, offsetY + 5 + 1, offsetX + 3 + textAreaWidth + 4 - 2 + 1, offsetY + 5 + 1);
		g.drawLine(offsetX + 3 + textAreaWidth + 4 - 2, offsetY + 5, offsetX + 3 + textAreaWidth + 4 - 2, offsetY + 5);
		g.drawLine(offsetX + 3 + textAreaWidth + 4 - 2, offsetY + 5 + height - 2, offsetX + 3 + textAreaWidth + 4 - 2 + 1, offsetY + 5 + height - 2);
		g.drawLine(offsetX + 3 + textAreaWidth + 4 - 2, offsetY + 5 + height - 1, offsetX + 3 + textAreaWidth + 4 - 2, offsetY + 5 + height - 1);

		int slackY = Config.max(0, (height - TextInputField.indicatorImage.getHeight() >> 1) + 1);

		int slackX = inputType != 3 && inlineSuggest ? 2 : defaultImage.getWidth() - TextInputField.indicatorImage.getWidth() >> 1;

		if (hasIcon && (inputType == 3 || !inlineSuggest)) {

			if (TextInputField.indicatorImage == defaultImage) {
				g.drawImage(TextInputField.indicatorImage, offsetX + 6, offsetY + 5 + slackY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(TextInputField.indicatorImage, offsetX + 6 + slackX, offsetY + 5 + slackY, Graphics.TOP | Graphics.LEFT);
			}
		}
		Config.clipTo(g, offsetX + 4 + iconWidth, offsetY + 6, textAreaWidth - iconWidth + 2, height - 2);

		if (layoutMode == 1 && visibleLineCount < lines.length) {
			paintScrollbar(g, offsetY + 6, width - 9);
		}

		if (pendingKey != -1) {
			g.setColor(Config.colors[74]);
			if (layoutMode == 0) {
				g.fillRect(offsetX + 3 + iconWidth + scrollShift + caretX, offsetY + 8, pendingWidth + 2, fontHeight);
			} else {
				g.fillRect(drawX, drawY, pendingWidth + 2, fontHeight);
			}
			char[] pendingChar = {(char) pendingKey};
			g.setColor(Config.colors[70]);
			if (layoutMode == 0) {
				Config.drawChars(g, 0, pendingChar, 0, 1, offsetX + 4 + iconWidth + scrollShift + caretX, offsetY + 8, true);
			} else {
				Config.drawChars(g, 0, pendingChar, 0, 1, drawX, drawY, true);
			}

			prefixWidth += pendingWidth;
		} else if (!screen.caretHidden && suggestionIndex == -1) {

			g.setColor(Config.colors[70]);

			if (layoutMode == 0) {
				g.drawLine(offsetX + 4 + iconWidth + scrollShift + caretX, offsetY + 8, offsetX + 4 + iconWidth + scrollShift + caretX, offsetY + 7 + fontHeight);
			} else {
				g.drawLine(drawX, drawY, drawX, drawY - 1 + fontHeight);
			}
		}

		g.setColor(Config.colors[70]);
		if (pendingWidth > 0 && caret < chars.length) {

			if (layoutMode == 0) {
				Config.drawChars(g, 0, chars, 0, caret, offsetX + 4 + iconWidth + scrollShift, offsetY + 8, true);

				Config.drawChars(g, 0, chars, caret, chars.length - caret, offsetX + 4 + iconWidth + scrollShift + caretX + pendingWidth, offsetY + 8, true);
			} else {

				drawRange(g, topLine, chars, 0, caret, offsetX + 4 + iconWidth, offsetY + 8, offsetX + 4 + iconWidth);

				drawRange(g, topLine, chars, caret, chars.length - caret, drawX + pendingWidth, drawY, offsetX + 4 + iconWidth);
			}
		} else {
			if (selection != null) {
				int selStart = selection[0];
				int selEnd = selection[1];
				boolean reversed = false;
				if (selStart > selEnd) {
					int tmp = selStart;
					selStart = selEnd;
					selEnd = tmp;
					reversed = true;
				}
				if ((selStart >= 0) && (selEnd >= 0) && selEnd - selStart > 0) {
					int row = 0;
					int xpos = offsetX + 4 + iconWidth + scrollShift;
					int ypos = offsetY + 8;
					for (int lineIdx = topLine; lineIdx < lines.length
							&& row < maxVisibleLines; lineIdx++) {
						int lineStart = ((int[]) lines[lineIdx])[0];
						int lineEnd = ((int[]) lines[lineIdx])[1];

						if (--lineEnd < selStart) {
							row++;
							continue;
						}
						if (lineStart > selEnd) {
							break;
						}

						int start = xpos + (lineIdx == caretLine
								&& !screen.caretHidden && reversed ? 1 : 0);
						int end = Config.charsWidth(0, chars, lineStart, lineEnd - lineStart + 1, true)
								- (lineIdx == caretLine
								&& !screen.caretHidden && reversed ? 1 : 0);
						int prefix = 0;
						if (selStart >= lineStart && selStart <= lineEnd) {
							prefix = Config.charsWidth(0, chars, lineStart, selStart - lineStart, true);
						}
						start += prefix;
						end -= prefix;
						int suffix = 0;
						if (selEnd >= lineStart && selEnd <= lineEnd) {
							suffix = Config.charsWidth(0, chars, selEnd, lineEnd - selEnd + 1, true);
						}
						Config.fillBox(g, start, ypos + fontHeight * row, end - suffix, fontHeight + 1, Config.colors[75], true);
						row++;
					}

				}
				g.setColor(Config.colors[70]);
			}

			if (layoutMode == 0) {
				Config.drawChars(g, 0, chars, 0, chars.length, offsetX + 4 + iconWidth + scrollShift, offsetY + 8, true);
			} else {

				drawRange(g, topLine, chars, 0, chars.length, offsetX + 4 + iconWidth, offsetY + 8, offsetX + 4 + iconWidth);
			}
		}

		if (layoutMode == 1 && Browser.instance.scrollbarShownSince != -1L
				&& visibleLineCount < lines.length) {
			paintScrollbar(g, offsetY + 6, width - 9);
		}
		int limit = 1;
		if (inputType == 2 || inputType == 3) {
			limit = 0;
		}

		// inline completion of the selected suggestion
		if (pendingKey == -1 && suggestionIndex >= 0
				&& suggestionIndex < suggestions.size() - limit) {
			String query = screen.text;
			String suggestion = (String) suggestions.elementAt(suggestionIndex);
			int matchOffset = -1;
			if (query.length() == 0) {
				matchOffset = 0;
			} else if (0 <= suggestion.length() - query.length()) {
				for (int offset = 0; offset <= suggestion.length() - query.length(); offset++) {
					if (Config.matchesAt(suggestion, query, offset)) {
						matchOffset = offset;
						break;
					}
				}
			}
			if (matchOffset != -1) {
				int completionX = offsetX + 4 + iconWidth + scrollShift + prefixWidth;
				int completionY = offsetY + 8;
				String completion = suggestion.substring(matchOffset + text.length());
				int completionWidth = Config.stringWidth(0, completion, true);
				Config.fillBox(g, completionX, completionY, completionWidth, fontHeight + 1, Config.colors[75], true);
				g.setColor(Config.colors[70]);
				Config.drawString(g, 0, completion, completionX, completionY, Graphics.TOP | Graphics.LEFT, true);
			}
		}
		Config.restoreClip(g);

		if (!suggestions.isEmpty()) {
			Config.fillBox(g, offsetX + 3, offsetY + listTop, width - 7, listViewHeight, 0xffffff, true);
			g.setColor(0xc0c0c0);
			g.drawRect(offsetX + 3, offsetY + listTop, width - 8, listViewHeight);
			Config.drawShadow(g, offsetX + 3, offsetY + listTop, width - 7, listViewHeight + 1);
			int i = width - 9;
			if (Config.scrollbarSize != 0 && totalSuggestions < suggestions.size()) {
				i = paintScrollbar(g, offsetY, i);
			}
			g.setColor(0);
			for (int suggestionIdx = 0; suggestionIdx < totalSuggestions
					&& suggestionIdx < suggestions.size(); suggestionIdx++) {
				if (suggestionIndex == suggestionIdx + scrollOffset) {
					Config.fillBox(g, offsetX + 4, offsetY + listTop + 1 + suggestionIdx * lineStep, i, lineStep, Config.colors[69], true);
					g.setColor(Config.colors[68]);
				} else {
					g.setColor(0);
				}
				String suggestion;
				if (labelCache.elementAt(suggestionIdx + scrollOffset) == null) {
					suggestion = Config.truncate(0, (String) suggestions.elementAt(suggestionIdx + scrollOffset), i - 1, true);

					labelCache.setElementAt(suggestion, suggestionIdx + scrollOffset);
				} else {
					suggestion = (String) labelCache.elementAt(suggestionIdx + scrollOffset);
				}
				Config.drawString(g, 0, suggestion, offsetX + 6, offsetY + listTop + 1 + suggestionIdx * lineStep, Graphics.TOP | Graphics.LEFT, true);
			}
			if (Browser.instance.scrollbarShownSince != -1L
					&& totalSuggestions < suggestions.size()) {

				paintScrollbar(g, offsetY, width - 9);
			}
		}

		if (this.keyPanel != null) {
			VirtualKeyPanel vp = this.keyPanel;
			if (!vp.visible && vp.offset == 0) {
				vp.visible = true;
				Browser.instance.layout(0, 0, true);
				return;
			}
			vp.updateLayout();
			vp.loadGroup(VirtualKeyPanel.currentGroup);
			int startY = vp.panelTop - vp.offset;
			Config.clipTo(g, 0, startY, vp.panelWidth, vp.panelHeight);
			Config.fillGradient(g, 0, startY, vp.panelWidth, vp.panelHeight + 1, 0x7b797b, 0x393839);
			g.setColor(0xcecece);
			g.drawLine(0, startY + 1, vp.panelWidth, startY + 1);
			int bgOpaque = 0xd9000000 | Config.colors[64] & 0xffffff;
			for (int ci = 0; ci < vp.cells.size(); ci++) {
				Object[] cell = (Object[]) vp.cells.elementAt(ci);
				int[] rect = (int[]) cell[0];
				int cx = rect[0];
				int cy = rect[1] - vp.offset;
				int cw = rect[2];
				int ch = rect[3];
				String[] keyLabels = (String[]) cell[1];
				char base = VirtualKeyPanel.firstChar(keyLabels[0]);
				boolean isLetter = true;
				String label = null;
				Image icon = null;
				int frameStyle = 0;
				boolean active = false;
				if (base == ' ') {
					icon = ImageRes.images[73];
					isLetter = false;
				} else if (base == '\u001b') {
					icon = ImageRes.images[74];
				} else if (base == '\b') {
					icon = ImageRes.images[76];
				} else if (base == '\u000f') {
					icon = ImageRes.images[72];
				} else if (base == '\u000e') {
					icon = ImageRes.images[72];
				} else if (base == '\u001e') {
					icon = ImageRes.images[78];
				} else if (base == '\u001f') {
					icon = ImageRes.images[74];
				} else if (base == '\u0010') {
					label = "\u00e5\u00e9";
				} else if (base == '\n') {
					if (vp.owner.layoutMode == 0) {
						label = Config.getText(0);
					} else {
						icon = ImageRes.images[77];
					}
				} else {
					if ((vp.owner.shiftPending
							|| vp.owner.capsPending) && base != '\uFFFF') {
						base = Config.toUpperCase(base);
					}
					label = new StringBuffer(base != '\uFFFF' ? String.valueOf(base) : keyLabels[0]).append('\u0000')
							.append(keyLabels.length > 1 ? keyLabels[1] : "").toString();
					isLetter = false;
				}
				if (vp.selectedKey == ci
						|| (active = base == '\u001b' && (vp.owner.shiftPending || vp.owner.capsPending))
						|| (base == '\u001f' && VirtualKeyPanel.currentGroup == 4)
						|| (base == '\u001e' && (VirtualKeyPanel.currentGroup == 3 || VirtualKeyPanel.currentGroup == 4))
						|| (base == '\n' && vp.owner.layoutMode == 0)) {
					frameStyle = 2;
					if (active && vp.owner.capsPending) {
						icon = ImageRes.images[75];
					}
					if (Config.showKeyLetters && base > '\u001f') {
						vp.keyPopup = new Object[5];
						vp.keyPopup[0] = new Integer(rect[0]);
						vp.keyPopup[1] = new Integer(rect[1]);
						vp.keyPopup[2] = new Integer(rect[2]);
						vp.keyPopup[3] = new Integer(rect[3]);
						vp.keyPopup[4] = icon != null ? icon : (vp.active && keyLabels.length > 1 && keyLabels[1].length() > 0 ? keyLabels[1] : keyLabels[0]);
					}
				}

				Config.drawKey(g, cx, cy, cw, ch, isLetter ? 0x8c8c8c : 0x5a5a5a, isLetter ? 0x424242 : 0, frameStyle, label, Config.colors[47], Config.colors[48], icon, bgOpaque, true);
			}
			Config.restoreClip(g);
			if (vp.keyPopup != null) {
				int px = ((Integer) vp.keyPopup[0]).intValue();
				int py = ((Integer) vp.keyPopup[1]).intValue();
				int pw = ((Integer) vp.keyPopup[2]).intValue();
				int ph = ((Integer) vp.keyPopup[3]).intValue();
				Object content = vp.keyPopup[4];
				int bx = px;
				int popH = ph * 15 / 10;
				int by = py - (ph >> 1) - popH;
				int popW = pw << 1;
				if (bx + popW > vp.panelWidth) {
					bx = bx - popW + pw;
				}
				Config.fillTranslucent(g, bx, by, popW, popH, 0x50000000);
				Config.fillTranslucent(g, bx + 1, by + 1, popW - 2, popH - 2, Config.colors[64] | 0x50000000);
				Config.drawKeyFace(g, bx, by, popW, popH, content instanceof String ? (String) content : null, Config.colors[47], Config.colors[47], content instanceof Image ? (Image) content : null, false);
			}
		}
	}

	public final int paintHints(Graphics g) {
		int clearY = Integer.MAX_VALUE;
		int baseY = screen.y + screen.slideY + 7;
		int infoRightX = screen.width - 3;
		if (pendingKey != -1 || hintVisible) {
			if (baseY - Config.fontHeight(0, true) <= Cleanup.statusLineHeight) {
				infoRightX = Config.min(infoRightX, Cleanup.screenWidth - Config.statusWidth());
			}
			if (pendingChars != null && pendingChars.length > 0
					&& pendingCharIndex != -1) {
				char[] displayChars = new char[pendingChars.length];
				for (int i = 0; i < pendingChars.length; i++) {
					char ch = pendingChars[i];
					displayChars[i] = ch != '\n' ? ch : '\u00b6';
				}
				infoRightX = drawCounter(g, displayChars, infoRightX, baseY, pendingCharIndex);
				clearY = baseY;
			}
			if (hintVisible) {
				char[] hintChars;
				if (Config.inputMode != 4) {
					int keyIdx;
					for (keyIdx = Config.multiTapKeys.length - 1; keyIdx > 0
							&& Config.multiTapKeys[keyIdx][0] != '2'; keyIdx--) {
					}

					char lowerChar = keyIdx > 0 && Config.multiTapKeys[keyIdx].length > 1 ? Config.multiTapKeys[keyIdx][1] : ' ';

					char upperChar = keyIdx > 0 && Config.multiTapKeys[keyIdx].length > 2 ? Config.multiTapKeys[keyIdx][2] : ' ';

					char first = !shiftPending && !capsPending ? lowerChar : Config.toUpperCase(lowerChar);
					char second = capsPending ? Config.toUpperCase(upperChar) : upperChar;
					hintChars = new char[]{first, second};

				} else {
					hintChars = Config.getText(716).toCharArray();
				}
				drawCounter(g, hintChars, infoRightX, baseY, -1);
				clearY = baseY;
			}
		}
		if (Config.showCharCount) {
			char[] countChars = String.valueOf(chars.length).toCharArray();

			int dotWidth = Config.stringWidth(0, ".", true);

			int countWidth = Config.charsWidth(0, countChars, true);

			int countLeft = screen.x + screen.slideX;
			if (baseY - Config.fontHeight(0, true) <= Cleanup.statusLineHeight) {
				countLeft = Config.max(countLeft, Config.titleWidth());
			}
			drawCounter(g, countChars, countLeft + 6 + countWidth + dotWidth, baseY, -1);
		}
		return clearY;
	}

	private static int drawCounter(Graphics g, char[] text, int rightX, int baseY, int selIdx) {
		int dotW = Config.stringWidth(0, ".", true);
		int txtW = Config.charsWidth(0, text, true);
		int textX = rightX - dotW - txtW;
		if (textX < 0) {
			textX = dotW;
		}
		int cardLeft = textX - dotW;
		int cardW = txtW + (dotW << 1);
		int cardH = Config.fontHeight(0, true) + 2;
		int cardY = Config.max(baseY + 1 - cardH, 2);
		Config.drawHintCard(g, cardLeft, cardY - 1, cardW, cardH);

		if (selIdx != -1) {
			int selW = Config.charsWidth(0, text, selIdx, 1, true);
			int selX = textX
					+ (selIdx > 0 ? Config.charsWidth(0, text, 0, selIdx, true) : 0);
			Config.fillBox(g, selX, cardY, selW, Config.fontHeight(0, true), Config.colors[49], false);
		}
		g.setColor(Config.colors[47]);
		Config.drawChars(g, 0, text, 0, text.length, textX, cardY, true);
		return textX - (dotW << 1);
	}

	public final void onKey(int keyCode, int repeat, String text, boolean altShift) {
		if (Config.multiTapKeys == null) {
			return;
		}
		if (keyCode == -6 || keyCode == -7) {
			return;
		}
		if (keyCode == -11 && Config.keyLayout == 2) {
			keyCode = 49;
		}

		boolean sameAsLast = pendingKey != -1 && lastKey == keyCode
				&& System.currentTimeMillis() - lastActionTime < 1000L;
		boolean pendingCommitted = false;
		boolean showSuggestions = true;
		if (pendingKey != -1 && !sameAsLast) {
			pendingCommitted = commitPendingChar(true);
		}
		pendingChars = null;
		pendingCharIndex = -1;

		switch (keyCode) {
		case -8:
			if (selection != null) {
				deleteSelection();
			} else if (pendingCommitted || suggestionIndex == -1) {
				backspace();
			}
			suggestionIndex = -1;
			break;
		case -5:
			screen.ticker = null;
			if (!pendingCommitted) {
				Browser.instance.closePanel(screen);
				keyPanel = null;
				Browser.instance.layout(0, 0, true);
				if (inlineSuggest && host != null) {
					if (inputType == 7) {
						Config.formItem(screen.itemId).setValue(screen.text);
						return;
					}
					if (inputType == 8) {
						Config.focusedItem.setValue(screen.text);
						return;
					}
					if (inputType == 6) {
						ImageRes.find(null, screen.text, false);
						return;
					}
					if (inputType == 2) {
						if (suggestionIndex >= 0 && suggestionIndex < suggestions.size()) {
							screen.text = (String) suggestions.elementAt(suggestionIndex);
						}
						screen.pageView.page.setFocusedValue(screen.text);
					} else {
						if (inputType == 3) {
							if (suggestionIndex >= 0 && suggestionIndex < suggestions.size()) {
								screen.text = (String) suggestions.elementAt(suggestionIndex);
							}
							if (savedMode != -1) {
								Config.inputMode = savedMode;
								savedMode = -1;
							}
							Browser.instance.search(screen, screen.text);
							return;
						}
						if (host == Cleanup.addressItem) {
							Cleanup.addressItem.setValue(screen.text);
							Browser.instance.submit(Cleanup.addressItem);
						} else {
							screen.pageView.page.setFocusedValue(screen.text);
						}
					}
				} else {
					String target;
					if (suggestionIndex != -1 && !suggestions.isEmpty()) {
						if (suggestionIndex == suggestions.size() - 1) {
							Browser.instance.search((String) Config.entry(Config.searchEngines, 0)[0], screen.text, screen);
							target = screen.text;
						} else {
							Browser.instance.go(target = (String) suggestions.elementAt(suggestionIndex));
						}
					} else {
						Browser.instance.go(target = screen.text);
					}
					if (target != null && Config.pageCode(screen.pageView.page.address) == 45056) {
						screen.pageView.page.state.put("o:a", target);
					}
				}
				showSuggestions = false;
			}
			clearSelection();
			if (savedMode != -1) {
				Config.inputMode = savedMode;
				savedMode = -1;
			}
			break;
		case Canvas.UP:
			if (!pendingCommitted) {
				if (layoutMode == 1) {
					moveCaret(Canvas.UP);
				} else if (suggestions.isEmpty()) {
					caret = 0;
				} else if (!selectionActive) {
					if (suggestionIndex < 0) {
						suggestionIndex = suggestions.size() - 1;
					} else {
						--suggestionIndex;
					}
					showSuggestions = suggestions.isEmpty();
				}
				Browser.instance.selectionMoved();
			}
			break;
		case Canvas.LEFT:
			if (!selectionActive && suggestionIndex != -1
					&& suggestionIndex < suggestions.size() - (inlineSuggest ? 0 : 1)) {
				this.text = new StringBuffer((String) suggestions.elementAt(suggestionIndex));
				updateChars();
				this.dirty = true;
				this.suggestionIndex = -1;
			}
			moveCaret(Canvas.LEFT);
			break;
		case Canvas.RIGHT:
			if (selection != null) {
				if (selectionActive) {
					moveCaret(Canvas.RIGHT);
					break;
				}
				setCaret(((int[]) lines[lines.length - 1])[1]);
				break;
			}
			if (!pendingCommitted) {
				if (!selectionActive && suggestionIndex != -1
						&& suggestionIndex < suggestions.size() - (inlineSuggest ? 0 : 1)) {
					this.text = new StringBuffer((String) suggestions.elementAt(suggestionIndex));
					updateChars();
					this.dirty = true;
					this.suggestionIndex = -1;
					setCaret(this.text.length());
					break;
				}
				moveCaret(Canvas.RIGHT);
			}
			break;
		case Canvas.DOWN:
			if (!pendingCommitted) {
				if (layoutMode == 1) {
					moveCaret(Canvas.DOWN);
				} else if (suggestions.isEmpty()) {
					caret = Config.max(0, this.text.length());
				} else if (!selectionActive) {
					if (selection != null) {
						setCaret(this.text.length());
					} else if (suggestionIndex >= suggestions.size() - 1) {
						suggestionIndex = -1;
					} else {
						++suggestionIndex;
					}
					showSuggestions = suggestions.isEmpty();
				}
				Browser.instance.selectionMoved();
			}
			break;
		default: {
			if ((keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42 || text != null) {
				altShift = true;
			}

			int pressed = !altShift && !Browser.instance.directKeys ? Config.nextLetter(keyCode, pendingKey, repeat > 0) : keyCode;

			if (keyCode != 27 && (keyCode == 10 || pressed != -1)) {
				boolean commitNow = !(text == null && (keyCode != pressed || !altShift && !Browser.instance.directKeys));
				// automatic capital at the start of a sentence
				if (!wasTyping && layoutMode == 1 && Config.autoCapital
						&& (caret == 0
								|| caret > 1
										&& (this.text.charAt(caret - 2) == '.'
												|| this.text.charAt(caret - 2) == '!'
												|| this.text.charAt(caret - 2) == '?')
										&& this.text.charAt(caret - 1) == ' '
								|| caret > 0 && this.text.charAt(caret - 1) == '\n')) {
					shiftPending = true;
					hintVisible = true;
				}
				if (shiftPending || capsPending) {
					pressed = Config.toUpperCase((char) pressed);
				}

				if (selection != null) {
					deleteSelection();
				}

				if (pressed != 8 && pressed != 127) {
					pendingKey = (char) pressed;

					int keyIdx;
					if (text != null) {
						if (Config.hasText(text)) {
							this.text.insert(caret, text);
							dirty = true;
							caret += text.length();
							relayout();
							pendingKey = -1;
							hintVisible = false;
							shiftPending = false;
						}
						keyIdx = 0;
					} else if (commitNow) {
						pendingCommitted = commitPendingChar(true);
						keyIdx = 0;
					} else {
						keyIdx = Config.multiTapKeys.length - 1;
					}
					while (keyIdx > 0) {
						if (Config.multiTapKeys[keyIdx][0] != (char) keyCode) {
							keyIdx--;
							continue;
						}
						if (Config.multiTapKeys[keyIdx].length > 2) {
							showSuggestions = false;
						} else {
							pendingCommitted = commitPendingChar(true);
						}
						break;
					}

					if (Config.showKeyLetters && Config.multiTapKeys[keyIdx].length > 1) {
						pendingChars = new char[Config.multiTapKeys[keyIdx].length - 1];
						System.arraycopy(Config.multiTapKeys[keyIdx],
								1, pendingChars, 0, pendingChars.length);
						if (shiftPending || capsPending) {
							Config.toUpperCase(pendingChars);
						}
						for (int i = 0; i < pendingChars.length; i++) {
							if (pendingChars[i] == pendingKey) {
								pendingCharIndex = i;
							}
						}
					}
					break;
				}
				if (pendingCommitted || suggestionIndex == -1) {
					backspace();
				}
				suggestionIndex = -1;
				wasTyping = false;
				break;
			}
			// cycle shift -> caps lock -> off
			if (shiftPending) {
				capsPending = true;
				shiftPending = false;
			} else if (capsPending) {
				capsPending = false;
				shiftPending = false;
			} else {
				shiftPending = true;
			}

			hintVisible = true;
			wasTyping = true;
			break;
		}
		}

		if (!selectionActive && showSuggestions) {
			updateSuggestions(pendingCommitted);
		}

		if (selectionActive) {
			suggestionIndex = -1;
		}
		relayout();
		extendSelection();
		lastActionTime = System.currentTimeMillis();
		lastKey = keyCode;

		if (!hintVisible) {
			wasTyping = false;
		}
	}

	private void backspace() {
		if (text.length() > 0 && caret > 0) {
			text.deleteCharAt(--caret);
			updateChars();
			dirty = true;
			setCaret(caret);
		}
	}

	public final void setCaret(int pos) {
		if (pos < 0) {
			return;
		}
		rebuildLines();
		this.caret = pos;
		if (lines != null && lines.length > 0) {
			this.caret = Config.max(((int[]) lines[0])[0], this.caret);
			this.caret = Config.min(((int[]) lines[lines.length - 1])[1], this.caret);
			updateCaretPosition(true);
		}
	}

	private void moveCaret(int direction) {
		int start = caret;
		switch (direction) {
			case Canvas.UP:
				caret = Config.max(((int[]) lines[0])[0], findLineBoundary(true));
				if (caret == start) {
					caret = caret != 0 ? 0 : Config.max(0, text.length());
				}
				break;
			case Canvas.LEFT:
				if (caret > 0) {
					--caret;
				}
				if (getCaretLocation()[3] == -1 && caretLine > 0) {
					caret = ((int[]) lines[(caretLine - 1)])[1];
				}
				break;
			case Canvas.RIGHT:
				if (caret < text.length()) {
					++caret;
				}
				if (getCaretLocation()[3] == -1 && caretLine < lines.length - 1) {
					caret = ((int[]) lines[(caretLine + 1)])[0];
				}
				break;
			case Canvas.DOWN:
				caret = Config.min(((int[]) lines[lines.length - 1])[1], findLineBoundary(false));
				if (caret == start) {
					caret = caret == text.length() ? 0 : Config.max(0, text.length());
				}
				break;
			default:
				break;
		}
	}

	public final void clear() {
		text = new StringBuffer();
		updateChars();
		dirty = true;
		setCaret(0);
		clearSelection();
	}

	private void deleteSelection() {
		if (selection != null) {
			int start = selection[0];
			int end = selection[1];
			if (start > end) {
				int tmp = start;
				start = end;
				end = tmp;
			}
			if ((start >= 0) && (end >= 0) && end - start > 0) {
				text = text.delete(start, end);
				updateChars();
				dirty = true;
				setCaret(start);
			}
			clearSelection();
		}
	}

	public final void insertText(String str) {
		if (canInsert(str)) {
			deleteSelection();
			text.insert(caret, str);
			dirty = true;
			relayout();
			setCaret(caret + str.length());
			clearSelection();
		}
	}

	public final void copyOrCut(boolean isCut) {
		if (selection != null) {
			int start = selection[0];
			int end = selection[1];
			if (start > end) {
				int tmp = start;
				start = end;
				end = tmp;
			}
			if ((start >= 0) && (end >= 0) && end - start > 0) {
				InputItem.setClipboard(InputItem.clipboard = text.toString().substring(start, end), Config.keepClipboard);
			}
			if (isCut) {
				deleteSelection();
			} else {
				clearSelection();
			}
		}
	}

	public final void copyAll() {
		InputItem.clipboard = text.toString();
		InputItem.setClipboard(InputItem.clipboard, Config.keepClipboard);
		clearSelection();
	}

	public final void startSelection() {
		selection = new int[]{caret, caret};
		selectionActive = true;
	}

	private void extendSelection() {
		if (selection == null || caret == -1 || !selectionActive) {
			clearSelection();

			return;
		}
		if (selectionActive) {
			selection[1] = caret;
		}
	}

	public final void clearSelection() {
		this.selection = null;
		this.selectionActive = false;
		this.relayout();
	}

	public final boolean isSelecting() {
		return this.selectionActive;
	}

	public final boolean hasSelection() {
		if ((selection == null) || (selection[0] == selection[1])) {
			return false;
		}
		return true;
	}

	public final boolean hasText() {
		if (text.length() > 0) {
			return true;
		}
		return false;
	}

	public final boolean canInsert(String str) {
		if (caret == -1 || !Config.hasText(str)) {
			return false;
		}
		return true;
	}

	private void drawRange(Graphics g, int lineIdx, char[] buf, int textStart, int textLen,
			int x, int y, int startXOffset) {
		int rowIdx = 0;
		for (; lineIdx < lines.length && rowIdx < maxVisibleLines; lineIdx++) {

			int start = ((int[]) lines[lineIdx])[0];
			int end = Config.min(((int[]) lines[lineIdx])[1], textStart + textLen);

			if (end >= textStart) {
				if (start > textStart + textLen) {
					return;
				}
				if (textStart == end) {
					++rowIdx;
				} else {
					if (start < textStart && end > textStart) {
						start = textStart;
					}
					// continuation lines start at the left margin
					if (rowIdx > 0) {
						x = startXOffset;
					}
					Config.drawChars(g, 0, buf, start, end - start, x, y + fontHeight * rowIdx, true);
					++rowIdx;
				}
			}
		}
	}

	public static void setNumericMode() {
		Config.settingsChanged = true;
		Config.inputMode = 4;
		if (Config.keyLayout != 15) {
			Config.keyLayout = 3;
		}
		Config.buildMultiTapKeys();
	}

	public static void setInputModeThree() {
		Config.settingsChanged = true;
		Config.inputMode = 3;
		Config.keyLayout = Config.textKeyLayout;
		Config.buildMultiTapKeys();
	}

	public static void setInputModeTwo() {
		Config.settingsChanged = true;
		Config.inputMode = 2;
		Config.keyLayout = Config.textKeyLayout;
		Config.buildMultiTapKeys();
	}

	public static void setInputModeOne() {
		Config.settingsChanged = true;
		Config.inputMode = 1;
		Config.keyLayout = Config.textKeyLayout;
		Config.buildMultiTapKeys();
	}

	public static void setDefaultInputMode() {
		Config.settingsChanged = true;
		Config.inputMode = 0;
		Config.keyLayout = Config.textKeyLayout;
		Config.buildMultiTapKeys();
	}
}
