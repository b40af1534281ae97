# Co teraz gra: odczyt sesji multimediow Windows (GlobalSystemMediaTransportControlsSessionManager).
# Odtwarzacz.java podaje ten skrypt PowerShellowi na stdin jako "& { ... }" zakonczone pusta linia,
# dlatego w skrypcie nie ma pustych linii (pusta linia zakonczylaby wczytywanie bloku).
# Co pol sekundy wypisuje jedna linie JSON, ktora czyta Odtwarzacz.odbierz:
#   {"sesje":"app1, app2 (pauza)"}                                   - nic z tytulem
#   {"sesje":...,"tytul":...,"wykonawca":...,"album":...,"dlugosc":ms,"gra":true|false,
#    "pozycja":ms,"aplikacja":...,"surowa":ms,"wiek":ms}               - wybrany utwor
#   {"blad":"..."}                                                    - blad odczytu
# Teksty ida jako czyste ASCII (\uXXXX), wiec kodowanie konsoli nie psuje polskich znakow.
# Skrypt dziala bez konca; gdy sie skonczy, Odtwarzacz uruchamia go ponownie po 10 s.
$ErrorActionPreference = 'Stop'
#
function Tekst([string]$s) {
    if ($null -eq $s) { $s = '' }
    $sb = New-Object System.Text.StringBuilder
    [void]$sb.Append('"')
    foreach ($c in $s.ToCharArray()) {
        $k = [int]$c
        if ($k -eq 34) { [void]$sb.Append('\"') }
        elseif ($k -eq 92) { [void]$sb.Append('\\') }
        elseif ($k -lt 32 -or $k -gt 126) { [void]$sb.Append('\u' + $k.ToString('x4')) }
        else { [void]$sb.Append($c) }
    }
    [void]$sb.Append('"')
    $sb.ToString()
}
#
function Liczba([long]$n) {
    $n.ToString([System.Globalization.CultureInfo]::InvariantCulture)
}
#
function Wypisz([string]$linia) {
    [Console]::Out.WriteLine($linia)
    [Console]::Out.Flush()
}
#
# Blad jako linia JSON: sam komunikat wyjatku, w jednej linii.
function Blad($e) {
    $tekst = [string]$e
    if ($null -ne $e.Exception) { $tekst = $e.Exception.Message }
    $tekst = ($tekst -replace '\s+', ' ').Trim()
    if ($tekst -eq '') { $tekst = 'nieznany blad sesji multimediow' }
    Wypisz ('{"blad":' + (Tekst $tekst) + '}')
}
#
try {
    Add-Type -AssemblyName System.Runtime.WindowsRuntime
    # AsTask(IAsyncOperation<T>) zamienia operacje WinRT na zadanie .NET, na ktore mozna czekac.
    $asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
        $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
        $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
    } | Select-Object -First 1
    $typMenedzera = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager,Windows.Media.Control,ContentType=WindowsRuntime]
    $typWlasciwosci = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties,Windows.Media.Control,ContentType=WindowsRuntime]
} catch {
    Blad $_
    exit 1
}
#
function Czekaj($operacja, [Type]$typ) {
    $zadanie = $asTask.MakeGenericMethod($typ).Invoke($null, @($operacja))
    if (-not $zadanie.Wait(5000)) { throw 'sesja multimediow nie odpowiada' }
    $zadanie.Result
}
#
function Gra($sesja) {
    $sesja.GetPlaybackInfo().PlaybackStatus.ToString() -eq 'Playing'
}
#
try {
    $menedzer = Czekaj ($typMenedzera::RequestAsync()) $typMenedzera
} catch {
    Blad $_
    exit 1
}
#
while ($true) {
    try {
        $sesje = @($menedzer.GetSessions())
        $biezaca = $menedzer.GetCurrentSession()
        # Lista aplikacji z sesjami; te, ktore nie graja, z dopiskiem " (pauza)".
        $opisy = @()
        foreach ($s in $sesje) {
            $opis = [string]$s.SourceAppUserModelId
            if (-not (Gra $s)) { $opis += ' (pauza)' }
            $opisy += $opis
        }
        $lista = Tekst ($opisy -join ', ')
        # Wybor: biezaca, jesli gra; inaczej pierwsza grajaca; inaczej biezaca albo pierwsza.
        $wybrana = $null
        if ($null -ne $biezaca -and (Gra $biezaca)) { $wybrana = $biezaca }
        if ($null -eq $wybrana) {
            foreach ($s in $sesje) {
                if (Gra $s) { $wybrana = $s; break }
            }
        }
        if ($null -eq $wybrana) { $wybrana = $biezaca }
        if ($null -eq $wybrana -and $sesje.Count -gt 0) { $wybrana = $sesje[0] }
        $wl = $null
        if ($null -ne $wybrana) {
            $wl = Czekaj ($wybrana.TryGetMediaPropertiesAsync()) $typWlasciwosci
        }
        if ($null -eq $wl -or [string]::IsNullOrWhiteSpace($wl.Title)) {
            Wypisz ('{"sesje":' + $lista + '}')
        } else {
            $gra = Gra $wybrana
            $czas = $wybrana.GetTimelineProperties()
            $dlugosc = [long][Math]::Max(0, ($czas.EndTime - $czas.StartTime).TotalMilliseconds)
            $surowa = [long][Math]::Max(0, $czas.Position.TotalMilliseconds)
            # Wiek odczytu pozycji; -1, gdy aplikacja nie podala chwili aktualizacji.
            $wiek = [long]-1
            if ($czas.LastUpdatedTime.Year -ge 2000) {
                $wiek = [long][Math]::Max(0, ([DateTimeOffset]::Now - $czas.LastUpdatedTime).TotalMilliseconds)
            }
            # Pozycja na teraz: w trakcie grania dodany czas od ostatniej aktualizacji.
            $pozycja = [long][Math]::Max(0, ($czas.Position - $czas.StartTime).TotalMilliseconds)
            if ($gra -and $wiek -gt 0) { $pozycja += $wiek }
            if ($dlugosc -gt 0 -and $pozycja -gt $dlugosc) { $pozycja = $dlugosc }
            $wykonawca = $wl.Artist
            if ([string]::IsNullOrWhiteSpace($wykonawca)) { $wykonawca = $wl.AlbumArtist }
            $linia = '{"sesje":' + $lista +
                ',"tytul":' + (Tekst $wl.Title) +
                ',"wykonawca":' + (Tekst $wykonawca) +
                ',"album":' + (Tekst $wl.AlbumTitle) +
                ',"dlugosc":' + (Liczba $dlugosc) +
                ',"gra":' + $(if ($gra) { 'true' } else { 'false' }) +
                ',"pozycja":' + (Liczba $pozycja) +
                ',"aplikacja":' + (Tekst $wybrana.SourceAppUserModelId) +
                ',"surowa":' + (Liczba $surowa) +
                ',"wiek":' + (Liczba $wiek) + '}'
            Wypisz $linia
        }
    } catch {
        Blad $_
    }
    Start-Sleep -Milliseconds 500
}
