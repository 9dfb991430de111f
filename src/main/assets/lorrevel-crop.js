// Crop and shrink a question image before it is stored: prepareCroppedImage(file) shows the crop
// dialog and resolves with the JPEG as Base64 (at most 1600 px on the long side), or rejects when
// the parent cancels. Used by the editor page and by the app's image dialog.
function prepareCroppedImage(file) {
  var byId = function (id) { return document.getElementById(id); };
  return new Promise(function (resolve, reject) {
    var url = URL.createObjectURL(file);
    var image = new Image();
    image.onerror = function () { URL.revokeObjectURL(url); reject(new Error('图片无法读取')); };
    image.onload = function () {
      var dialog = byId('crop-dialog') || document.querySelector('dialog.crop-dialog');
      var canvas = byId('crop-canvas');
      var sides = ['crop-left', 'crop-right', 'crop-top', 'crop-bottom'].map(byId);
      function area() {
        var v = sides.map(function (input) { return Number(input.value) / 100; });
        var x = Math.round(image.width * v[0]), y = Math.round(image.height * v[2]);
        return { x: x, y: y, w: Math.max(1, Math.round(image.width * (1 - v[0] - v[1]))), h: Math.max(1, Math.round(image.height * (1 - v[2] - v[3]))) };
      }
      function draw() {
        var a = area();
        var scale = Math.min(1, 1600 / Math.max(a.w, a.h));
        canvas.width = Math.round(a.w * scale);
        canvas.height = Math.round(a.h * scale);
        canvas.getContext('2d').drawImage(image, a.x, a.y, a.w, a.h, 0, 0, canvas.width, canvas.height);
      }
      function close() {
        sides.forEach(function (input) { input.oninput = null; input.value = 0; });
        byId('crop-ok').onclick = byId('crop-cancel').onclick = null;
        URL.revokeObjectURL(url);
        if (dialog.open) dialog.close();
      }
      sides.forEach(function (input) { input.oninput = draw; });
      byId('crop-cancel').onclick = function () { close(); reject(new Error('已取消')); };
      byId('crop-ok').onclick = function () {
        var data = canvas.toDataURL('image/jpeg', 0.88).split(',')[1];
        close();
        resolve(data);
      };
      draw();
      if (dialog.showModal) dialog.showModal(); else dialog.setAttribute('open', '');
    };
    image.src = url;
  });
}
