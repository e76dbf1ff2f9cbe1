'use strict';
// The page keeps the opened workbook's bytes as they are and hands them back when saving.
var SLICE = 196608;
var MIME = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet';
var book = null, answer = null;

function $(id) { return document.getElementById(id); }
function status(text) { $('status').textContent = text; }
function busy(on) {
  document.querySelectorAll('#bar button').forEach(function (b) { b.disabled = on; });
}
function show() {
  $('file').textContent = book ? book.name + ' (' + book.bytes.length + ' bayt)' : 'Açık dosya yok.';
  $('save').hidden = !(book && Native.canSaveOriginal());
}
// Asks in the page: the WebView has no chrome client, so confirm() would never show.
function ask(text, yes, no) {
  $('question').textContent = text;
  $('ask').hidden = false;
  answer = function (ok) { $('ask').hidden = true; answer = null; (ok ? yes : no)(); };
}
function read(size) {
  var text = '';
  for (var offset = 0; offset < size; offset += SLICE) {
    var chunk = Native.readChunk(offset, SLICE);
    if (!chunk) throw new Error('Dosya okunamadı.');
    text += atob(chunk);
  }
  var bytes = new Uint8Array(text.length);
  for (var i = 0; i < text.length; i++) bytes[i] = text.charCodeAt(i);
  return bytes;
}
function transfer(kind, name) {
  if (!book) return status('Önce bir dosya açın.');
  var ok = Native.beginTransfer(kind, name, MIME);
  for (var i = 0; ok && i < book.bytes.length; i += SLICE) {
    var part = book.bytes.subarray(i, i + SLICE), text = '';
    for (var j = 0; j < part.length; j += 8192)
      text += String.fromCharCode.apply(null, part.subarray(j, j + 8192));
    ok = Native.appendTransfer(btoa(text));
  }
  if (!(ok && Native.endTransfer())) status('Aktarım başarısız.');
}

var App = {
  setBusy: function (on, text) { busy(on); status(text); },
  nativeError: function (text) { busy(false); status(text); },
  openNative: function (name, size, resumed) {
    busy(false);
    var bytes;
    try { bytes = read(size); } catch (e) { return status(e.message); }
    function take() { book = {name: name, bytes: bytes}; $('name').value = name; show(); status(''); }
    if (resumed) {
      take();
      var draft = Native.getDraft();
      if (draft) $('name').value = JSON.parse(draft).name;
    } else ask(name + ' açılsın mı?', function () { if (Native.acceptImport()) take(); },
      function () { Native.rejectImport(); });
  },
  saved: function (original) { busy(false); status(original ? 'Kaydedildi' : 'Kopya kaydedildi'); },
  saveCancelled: function () { busy(false); status(''); },
  offerExternal: function () {
    ask('Başka bir uygulamadan gelen dosya açılsın mı?', function () { Native.acceptExternal(); },
      function () {});
  },
  flushDraft: function () { if (book) Native.saveDraft(JSON.stringify({name: $('name').value})); },
  back: function () { if (answer) answer(false); else Native.quit(); }
};

$('open').onclick = function () { Native.openFile(); };
$('resume').onclick = function () { Native.resumeFile(); };
$('save').onclick = function () { transfer('overwrite', book.name); };
$('saveAs').onclick = function () { transfer('export', $('name').value); };
$('share').onclick = function () { Native.shareSaved(); };
$('quit').onclick = function () { Native.quit(); };
$('yes').onclick = function () { answer(true); };
$('no').onclick = function () { answer(false); };
$('name').onfocus = function () { Native.showKeyboard(); };
$('name').onblur = function () { Native.hideKeyboard(); };
$('resume').hidden = !JSON.parse(Native.sessionInfo()).exists;
show();
Native.ready();
