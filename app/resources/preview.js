<script>
function ttPrint(width, height, left, right, top, bottom, printNum) {
	var body = document.body, mm = 96 / 25.4;
	document.documentElement.style.cssText = 'background:#808080;text-align:center';
	body.style.cssText = 'display:inline-block;vertical-align:top;text-align:left;position:relative;box-sizing:border-box;background:#fff;margin:10px;width:' + width + 'mm;min-height:' + height + 'mm;padding:' + top + 'mm ' + right + 'mm ' + bottom + 'mm ' + left + 'mm';
	if (printNum == 'yes') {
		var page = height * mm, count = Math.max(1, Math.ceil(body.offsetHeight / page));
		for (var i = 0; i < count; i++) {
			var no = document.createElement('div');
			no.style.cssText = 'position:absolute;right:' + right + 'mm;font-size:10px;top:' + ((i + 1) * page - 14) + 'px';
			no.textContent = (i + 1) + '/' + count;
			body.appendChild(no);
		}
	}
}
var ttWait = setInterval(function () {
	if (window.zentarix) {
		clearInterval(ttWait);
		zentarix.preparePrint();
	}
}, 100);
</script>
