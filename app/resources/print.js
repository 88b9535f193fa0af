<script>
function ttPrint(width, height, left, right, top, bottom, printNum) {
	var body = document.body, mm = 96 / 25.4;
	body.style.cssText = 'position:relative;margin:0;width:' + (width - left - right) + 'mm';
	if (printNum == 'yes') {
		var content = document.createRange();
		content.selectNodeContents(body);
		var page = (height - top - bottom) * mm, count = Math.max(1, Math.ceil(content.getBoundingClientRect().bottom / page));
		for (var i = 0; i < count; i++) {
			var no = document.createElement('div');
			no.style.cssText = 'position:absolute;right:0;font-size:10px;top:' + ((i + 1) * page - 14) + 'px';
			no.textContent = (i + 1) + '/' + count;
			body.appendChild(no);
		}
	}
}
</script>
