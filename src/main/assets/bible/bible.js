// Verse selection on a plan reading page: a tap toggles verse #vN, and the toolbar shows while any
// verse is selected. The reader calls selectedVerses(), favVerses(), note() and clearSelectedVerses().
function verseOf(el) {
	for (; el && el.id !== 'page'; el = el.parentNode) {
		if (/^v\d+$/.test(el.id || '')) return el;
	}
	return null;
}

function verseNumber(el) {
	return parseInt(el.id.substring(1), 10);
}

// The verse text without its leading <i>N</i> number.
function verseText(el) {
	var t = el.textContent, i = el.getElementsByTagName('i')[0];
	if (i && t.indexOf(i.textContent) === 0) t = t.substring(i.textContent.length);
	return t.trim();
}

function selected() {
	return document.querySelectorAll('.chapter .selected');
}

document.addEventListener('click', function (e) {
	var v = verseOf(e.target);
	if (!v) return;
	v.classList.toggle('selected');
	if (selected().length > 0) JavaBridge.showToolbar(); else JavaBridge.hideToolbar();
});

// "N text" lines for copying.
function selectedVerses() {
	var s = [], list = selected();
	for (var i = 0; i < list.length; i++) s.push(verseNumber(list[i]) + ' ' + verseText(list[i]));
	JavaBridge.setSelectedVerses(s.join('\n'));
}

// "N$text$N$text" pairs.
function favVerses() {
	var s = [], list = selected();
	for (var i = 0; i < list.length; i++) s.push(verseNumber(list[i]), verseText(list[i]).replace(/\$/g, ''));
	JavaBridge.favVerses(s.join('$'));
}

// The chapter's highest verse number and the selected numbers, comma separated.
function note() {
	var n = [], list = selected(), all = document.querySelectorAll('.chapter [id^=v]'), max = 0;
	for (var i = 0; i < all.length; i++) max = Math.max(max, verseNumber(all[i]) || 0);
	for (var j = 0; j < list.length; j++) n.push(verseNumber(list[j]));
	JavaBridge.note(String(max), n.join(','));
}

function clearSelectedVerses() {
	var list = selected();
	for (var i = 0; i < list.length; i++) list[i].classList.remove('selected');
}
